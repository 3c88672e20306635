// Lexer for the declarations GlslInterfaceAnalyzer reads. The order of the rules gives the token
// numbers that the analyzer uses: 4 layout, 5 in, 6 out, 7 varying, 8-18 qualifiers (13 precise,
// 14 invariant), 24-31 ( ) { } [ ] ; , and 35/36 number literals, 37 identifiers (type names and
// struct included).
lexer grammar GlslInterfaceLexer;

BLOCK_COMMENT : '/*' .*? '*/' -> channel(HIDDEN);
LINE_COMMENT : '//' ~[\r\n]* -> channel(HIDDEN);
PREPROCESSOR : '#' ( ~[\r\n\\] | '\\' '\r'? '\n' | '\\' )* -> channel(HIDDEN);
LAYOUT : 'layout';
IN : 'in';
OUT : 'out';
VARYING : 'varying';
FLAT : 'flat';
SMOOTH : 'smooth';
NOPERSPECTIVE : 'noperspective';
CENTROID : 'centroid';
SAMPLE : 'sample';
PRECISE : 'precise';
INVARIANT : 'invariant';
PATCH : 'patch';
HIGHP : 'highp';
MEDIUMP : 'mediump';
LOWP : 'lowp';
INOUT : 'inout';
UNIFORM : 'uniform';
BUFFER : 'buffer';
CONST : 'const';
ATTRIBUTE : 'attribute';
LPAREN : '(';
RPAREN : ')';
LBRACE : '{';
RBRACE : '}';
LBRACKET : '[';
RBRACKET : ']';
SEMICOLON : ';';
COMMA : ',';
ASSIGN : '=';
DOT : '.';
OPERATOR : [-+*/%<>!&|^~?:];
FLOAT_LITERAL : ( DIGIT+ '.' DIGIT* | '.' DIGIT+ ) EXPONENT? FLOAT_SUFFIX? | DIGIT+ EXPONENT FLOAT_SUFFIX? | DIGIT+ FLOAT_SUFFIX;
INT_LITERAL : ( '0' [xX] [0-9a-fA-F]+ | DIGIT+ ) [uU]?;
IDENTIFIER : [a-zA-Z_] [a-zA-Z_0-9]*;
WHITESPACE : [ \t\r\n\f]+ -> channel(HIDDEN);

fragment DIGIT : [0-9];
fragment EXPONENT : [eE] [+-]? DIGIT+;
fragment FLOAT_SUFFIX : [fF] | 'lf' | 'LF';
