/*
 * Rewrites GLSL text by lexing it into code tokens, collecting edits as character ranges with
 * replacement text, and splicing them all in at the end with apply. rewriteVertexInputs makes two
 * passes: the first splits top-level statements at semicolons and lets rewriteDeclaration edit
 * input declarations and mark their tokens, and the second replaces the remaining references. Each
 * public method lexes the text it is given once, so all its offsets refer to that text.
 */
package net.draverix.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Interval;
import net.draverix.glsl.antlr.GlslInterfaceLexer;

/**
 * Edits GLSL source text at token level: comments and preprocessor lines are never touched.
 */
public final class GLSLModifier {

	/**
	 * How one vertex input is rewritten: type replaces the declared type; expr replaces every
	 * reference, and without a type the declaration goes. Both null drops the declaration.
	 */
	public record InputRewrite(String type, String expr) {
	}

	/**
	 * A half-open character range [start, stop) of the source and the text that replaces it.
	 */
	private record Edit(int start, int stop, String text) {
	}

	private GLSLModifier() {
	}

	public static String rewriteVertexInputs(String source, Map<String, InputRewrite> rewrites) {
		if (rewrites.isEmpty()) {
			return source;
		}
		List<Token> tokens = codeTokens(source);
		List<Edit> edits = new ArrayList<>();
		// Marks the tokens of each input declaration, so the second pass leaves the declared names
		// alone.
		boolean[] declaration = new boolean[tokens.size()];
		int depth = 0;
		int start = 0;
		for (int i = 0; i < tokens.size(); i++) {
			int type = tokens.get(i).getType();
			if (type == GlslInterfaceLexer.LBRACE) {
				depth++;
			} else if (type == GlslInterfaceLexer.RBRACE) {
				// Clamped so a stray closing brace cannot push depth below zero; the next
				// statement starts after the brace, so a function body never joins it.
				depth = Math.max(0, depth - 1);
				start = i + 1;
			} else if (type == GlslInterfaceLexer.SEMICOLON && depth == 0) {
				rewriteDeclaration(tokens, start, i, rewrites, edits, declaration);
				start = i + 1;
			}
		}
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			InputRewrite rewrite = rewrites.get(token.getText());
			// Only bare identifiers with an expression are replaced, and a name right after a dot
			// is a member and stays. With c mapped to vec4(1.0), c * d becomes (vec4(1.0)) * d;
			// the parentheses keep the operator precedence.
			if (declaration[i] || rewrite == null || rewrite.expr() == null || token.getType() != GlslInterfaceLexer.IDENTIFIER
					|| i > 0 && tokens.get(i - 1).getType() == GlslInterfaceLexer.DOT) {
				continue;
			}
			edits.add(new Edit(token.getStartIndex(), token.getStopIndex() + 1, "(" + rewrite.expr() + ")"));
		}
		return apply(source, edits);
	}

	/** Tokens first to last (last is the semicolon) form one top-level statement. */
	private static void rewriteDeclaration(List<Token> tokens, int first, int last, Map<String, InputRewrite> rewrites,
			List<Edit> edits, boolean[] declaration) {
		// Looks for in or attribute before any identifier; an identifier first means the statement
		// is not an input declaration, and it is left as it is.
		int storage = -1;
		for (int i = first; i < last && storage < 0; i++) {
			int type = tokens.get(i).getType();
			if (type == GlslInterfaceLexer.IN || type == GlslInterfaceLexer.ATTRIBUTE) {
				storage = i;
			} else if (type == GlslInterfaceLexer.LPAREN) {
				// Skips the parentheses of a layout qualifier.
				while (i < last && tokens.get(i).getType() != GlslInterfaceLexer.RPAREN) i++;
			} else if (type == GlslInterfaceLexer.IDENTIFIER) {
				return;
			}
		}
		int typeToken = storage + 1;
		while (typeToken < last && tokens.get(typeToken).getType() != GlslInterfaceLexer.IDENTIFIER) typeToken++;
		if (storage < 0 || typeToken >= last) {
			return;
		}
		List<Integer> names = new ArrayList<>();
		// Declared names are the identifier right after the type and each identifier right after a
		// comma: in in vec4 a, b, c; the type is vec4 and the names a, b and c.
		for (int i = typeToken + 1; i < last; i++) {
			if (tokens.get(i).getType() == GlslInterfaceLexer.IDENTIFIER && (i == typeToken + 1
					|| tokens.get(i - 1).getType() == GlslInterfaceLexer.COMMA)) {
				names.add(i);
			}
		}
		// Marked even when nothing changes, so the second pass never replaces a declared name.
		for (int i = first; i <= last; i++) declaration[i] = true;
		String newType = null;
		List<String> kept = new ArrayList<>();
		// A kept declarator runs from its name to the comma before the next name, or to the
		// semicolon; the last name that has a type sets the statement's new type.
		for (int n = 0; n < names.size(); n++) {
			InputRewrite rewrite = rewrites.get(tokens.get(names.get(n)).getText());
			if (rewrite != null && rewrite.type() != null) {
				newType = rewrite.type();
			}
			if (rewrite == null || rewrite.type() != null) {
				int end = n + 1 < names.size() ? tokens.get(names.get(n + 1) - 1).getStartIndex() : tokens.get(last).getStartIndex();
				kept.add(source(tokens, names.get(n), end).strip());
			}
		}
		if (kept.size() == names.size() && newType == null) {
			return;
		}
		Token typeName = tokens.get(typeToken);
		// With every name dropped the whole statement goes; with every name kept but a type given
		// only the type token changes, so in float d; becomes in int d;.
		if (kept.isEmpty()) {
			edits.add(new Edit(tokens.get(first).getStartIndex(), tokens.get(last).getStopIndex() + 1, ""));
		} else if (kept.size() == names.size()) {
			edits.add(new Edit(typeName.getStartIndex(), typeName.getStopIndex() + 1, newType));
		} else {
			// Several declarators, some dropped: the statement is written again with the others.
			String head = source(tokens, first, typeName.getStartIndex());
			edits.add(new Edit(tokens.get(first).getStartIndex(), tokens.get(last).getStopIndex() + 1,
					head + (newType == null ? typeName.getText() : newType) + " " + String.join(", ", kept) + ";"));
		}
	}

	/**
	 * endIndex is an exclusive character index in the source, not a token index.
	 */
	private static String source(List<Token> tokens, int from, int endIndex) {
		return tokens.get(from).getInputStream().getText(
				Interval.of(tokens.get(from).getStartIndex(), endIndex - 1));
	}

	/** Replaces each occurrence of the expression's tokens, whatever the spacing between them. */
	public static String replaceCodeExpression(String source, String expression, String replacement) {
		List<Token> pattern = codeTokens(expression);
		List<Token> tokens = codeTokens(source);
		List<Edit> edits = new ArrayList<>();
		// An expression with no code tokens, such as an empty string or only a comment, changes
		// nothing.
		if (pattern.isEmpty()) {
			return source;
		}
		// Compares token texts only, so transpose(inverse( mat3(m) )) matches
		// transpose(inverse(mat3(m))); after a match i jumps past it, so matches never overlap.
		for (int i = 0; i + pattern.size() <= tokens.size(); i++) {
			int j = 0;
			while (j < pattern.size() && tokens.get(i + j).getText().equals(pattern.get(j).getText())) j++;
			if (j == pattern.size()) {
				edits.add(new Edit(tokens.get(i).getStartIndex(), tokens.get(i + j - 1).getStopIndex() + 1, replacement));
				i += j - 1;
			}
		}
		return apply(source, edits);
	}

	/** Inserts the code at the start of the line of the first code token: after #version and #extension lines. */
	public static String insertBeforeCode(String source, String code) {
		List<Token> tokens = codeTokens(source);
		// The insertion point is just after the newline before the first code token, or 0 when
		// that token is on the first line; with no code tokens it is the end of the source.
		int at = tokens.isEmpty() ? source.length() : source.lastIndexOf('\n', tokens.get(0).getStartIndex()) + 1;
		String text = code.endsWith("\n") ? code : code + "\n";
		// Appending to a source without a final newline would join its last line, so a newline
		// goes first.
		if (at == source.length() && !source.isEmpty() && !source.endsWith("\n")) {
			text = "\n" + text;
		}
		return source.substring(0, at) + text + source.substring(at);
	}

	/** Inserts the code right after the opening brace of the named function's definition. */
	public static String insertAtFunctionStart(String source, String function, String code) {
		List<Token> tokens = codeTokens(source);
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			int type = tokens.get(i).getType();
			if (type == GlslInterfaceLexer.LBRACE) depth++;
			else if (type == GlslInterfaceLexer.RBRACE) depth = Math.max(0, depth - 1);
			// Only a top-level use of the name followed by an opening parenthesis can start a
			// definition.
			if (depth != 0 || type != GlslInterfaceLexer.IDENTIFIER || !tokens.get(i).getText().equals(function)
					|| i + 1 >= tokens.size() || tokens.get(i + 1).getType() != GlslInterfaceLexer.LPAREN) {
				continue;
			}
			int j = i + 1;
			int parens = 0;
			// Starts on the opening parenthesis and stops on the token after its matching closing
			// one; a brace there marks a definition, while anything else, such as the semicolon of
			// a prototype, is passed over.
			do {
				int t = tokens.get(j).getType();
				if (t == GlslInterfaceLexer.LPAREN) parens++;
				else if (t == GlslInterfaceLexer.RPAREN) parens--;
				j++;
			} while (parens > 0 && j < tokens.size());
			if (j < tokens.size() && tokens.get(j).getType() == GlslInterfaceLexer.LBRACE) {
				int at = tokens.get(j).getStopIndex() + 1;
				return source.substring(0, at) + "\n" + code + source.substring(at);
			}
		}
		throw new IllegalArgumentException("No definition of function '" + function + "' in the shader source");
	}

	private static List<Token> codeTokens(String source) {
		GlslInterfaceLexer lexer = new GlslInterfaceLexer(CharStreams.fromString(source));
		// Removes ANTLR's console listener, so text the lexer cannot match prints no errors.
		lexer.removeErrorListeners();
		CommonTokenStream stream = new CommonTokenStream(lexer);
		stream.fill();
		return stream.getTokens().stream()
				.filter(token -> token.getChannel() == Token.DEFAULT_CHANNEL && token.getType() != Token.EOF)
				.toList();
	}

	private static String apply(String source, List<Edit> edits) {
		StringBuilder builder = new StringBuilder(source);
		// Edits go in from the last start to the first, so each splice leaves the offsets of those
		// still waiting valid; distinct drops identical edits.
		edits.stream().distinct().sorted(Comparator.comparingInt(Edit::start).reversed())
				.forEach(edit -> builder.replace(edit.start(), edit.stop(), edit.text()));
		return builder.toString();
	}
}
