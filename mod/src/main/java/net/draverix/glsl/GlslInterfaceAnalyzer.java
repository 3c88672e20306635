/*
 * Scans GLSL source as a flat token stream, with no full grammar, to find the shader's interface
 * declarations for one storage direction: out or varying for outputs, and in or varying for
 * inputs. Tokens are grouped into top-level statements that end at a semicolon. Brace bodies are
 * dropped unless the statement opened a storage-qualified block, so function bodies never reach
 * parseStatement. Each statement becomes either plain variables or an interface block, and struct
 * definitions and per-identifier reference counts come from separate passes over the whole token
 * list. demoteOutputToGlobalVariable reuses the same statement grouping to rewrite the source
 * instead of reporting on it.
 */
package net.draverix.glsl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import net.draverix.glsl.antlr.GlslInterfaceLexer;

import static net.draverix.glsl.antlr.GlslInterfaceLexer.LAYOUT;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.IN;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.OUT;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.VARYING;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.FLAT;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.SMOOTH;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.NOPERSPECTIVE;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.CENTROID;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.SAMPLE;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.PRECISE;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.INVARIANT;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.PATCH;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.HIGHP;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.MEDIUMP;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.LOWP;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.LPAREN;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.RPAREN;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.LBRACE;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.RBRACE;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.LBRACKET;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.RBRACKET;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.SEMICOLON;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.COMMA;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.FLOAT_LITERAL;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.INT_LITERAL;
import static net.draverix.glsl.antlr.GlslInterfaceLexer.IDENTIFIER;

public final class GlslInterfaceAnalyzer {
	/**
	 * Selects which storage keyword marks an interface declaration; as isStorage shows, VARYING
	 * matches in either direction.
	 */
	private enum StorageDirection {
		INPUT,
		OUTPUT
	}

	/**
	 * Qualifiers accepted around the storage keyword and before a member's type. INVARIANT becomes
	 * a flag and PRECISE is accepted but never recorded; the rest are kept as text. needsSpace
	 * also uses this set to find word-like tokens.
	 */
	private static final Set<Integer> DECLARATION_QUALIFIERS = Set.of(FLAT, SMOOTH, NOPERSPECTIVE, CENTROID, SAMPLE, PRECISE, INVARIANT, PATCH, HIGHP, MEDIUMP, LOWP);

	/**
	 * Gives the same result as analyzeOutputs: only the declarations, without the reference counts
	 * that the WithUsage variants add.
	 */
	public GlslShaderInterface analyzeVertexOutputs(String vertexSource) {
		return analyzeOutputs(vertexSource);
	}

	public GlslShaderInterface analyzeOutputs(String vertexSource) {
		return analyzeInterface(vertexSource, StorageDirection.OUTPUT).shaderInterface();
	}

	/**
	 * Inputs are reported in the same outputs and outputBlocks fields of the result that output
	 * scans fill.
	 */
	public GlslShaderInterface analyzeInputs(String fragmentSource) {
		return analyzeInterface(fragmentSource, StorageDirection.INPUT).shaderInterface();
	}

	/**
	 * Also returns how many times each identifier appears beyond its own declaration, as built by
	 * referenceCounts.
	 */
	public GlslInterfaceAnalysis analyzeOutputsWithUsage(String vertexSource) {
		return analyzeInterface(vertexSource, StorageDirection.OUTPUT);
	}

	public GlslInterfaceAnalysis analyzeInputsWithUsage(String fragmentSource) {
		return analyzeInterface(fragmentSource, StorageDirection.INPUT);
	}

	/**
	 * Turns one output declaration into a plain global variable by blanking its storage qualifier in the source.
	 * Declarations that declare several variables in one statement are rejected.
	 */
	public String demoteOutputToGlobalVariable(String vertexSource, String outputName) {
		if (vertexSource == null)
			throw new IllegalArgumentException("source must not be null");
		if (outputName == null || outputName.isBlank())
			throw new IllegalArgumentException("variableName must not be blank");

		// Lexer errors are dropped here, unlike in analyzeInterface. The grouping loop below
		// mirrors that method, so both see the same statements.
		List<Token> tokens = defaultChannelTokens(vertexSource);
		ArrayList<Token> statement = new ArrayList<>();
		int braceDepth = 0;
		int parenDepth = 0;
		int bracketDepth = 0;
		// True while the tokens inside the current top-level braces belong to an out-qualified
		// block and must stay in the statement.
		boolean keepStatement = false;
		for (Token token : tokens) {
			int type = token.getType();
			if (type == LPAREN) parenDepth++;
			else if (type == RPAREN) parenDepth = Math.max(0, parenDepth - 1);
			else if (type == LBRACKET) bracketDepth++;
			else if (type == RBRACKET) bracketDepth = Math.max(0, bracketDepth - 1);

			if (type == LBRACE && parenDepth == 0 && bracketDepth == 0) {
				if (braceDepth == 0)
					keepStatement = containsTopLevelStorage(statement, StorageDirection.OUTPUT);
				braceDepth++;
			} else if (type == RBRACE && parenDepth == 0 && bracketDepth == 0) {
				braceDepth = Math.max(0, braceDepth - 1);
			}
			// brace contents are only collected for interface block declarations
			if (braceDepth != 0 && !keepStatement)
				continue;
			statement.add(token);

			// A skipped body closing at depth zero, such as a function definition, ends here. Its
			// tokens are discarded so its header does not prefix the next declaration.
			if (type == RBRACE && braceDepth == 0 && !keepStatement) {
				statement.clear();
				continue;
			}
			// Everything below runs only once a semicolon outside all brackets completes a
			// statement.
			if (type != SEMICOLON || braceDepth != 0 || parenDepth != 0 || bracketDepth != 0) continue;
			int storage = findStorage(statement, StorageDirection.OUTPUT);
			// Interface blocks are excluded, so a member of an out block cannot be demoted and the
			// search moves on. The declarators are parsed only to learn their names, and their
			// diagnostics go to a throwaway list.
			if (storage >= 0 && findType(statement, LBRACE, storage + 1) < 0) {
				List<GlslVarying> declarations = new ArrayList<>();
				parseVariables(statement, storage,
						statement.get(storage).getType() == VARYING,
						declarations, new ArrayList<>());
				// parseVariables never produces names starting with gl_, so such outputs are never
				// matched here.
				if (declarations.stream().anyMatch(declaration -> declaration.name().equals(outputName))) {
					if (declarations.size() != 1)
						throw new IllegalArgumentException("Cannot demote output '" + outputName
								+ "' from a multi-declarator statement");
					Token storageToken = statement.get(storage);
					// Only the storage keyword's characters are replaced, so every offset and line
					// of the source is kept: "out vec4 color;" becomes "    vec4 color;", with
					// three spaces standing for out. Layout and other qualifiers are left
					// untouched.
					return blankSourceRange(vertexSource, storageToken.getStartIndex(), storageToken.getStopIndex());
				}
			}
			statement.clear();
			keepStatement = false;
		}
		// Reached when no top-level plain out declaration names the variable; the source comes
		// back unchanged.
		return vertexSource;
	}

	/**
	 * Replaces the inclusive character range start..stop with spaces but keeps carriage returns
	 * and newlines, so line numbers after the edit still match. An inverted or out-of-range span
	 * returns the source as is.
	 */
	private static String blankSourceRange(String source, int start, int stop) {
		if (start < 0 || stop < start || stop >= source.length()) return source;
		StringBuilder builder = new StringBuilder(source);
		for (int index = start; index <= stop; index++) {
			char value = builder.charAt(index);
			if (value != '\r' && value != '\n') builder.setCharAt(index, ' ');
		}
		return builder.toString();
	}

	/**
	 * Lexes the source and keeps only default-channel tokens, without the end-of-file token. Lexer
	 * errors vanish because the default console listener is removed and no other listener is
	 * added.
	 */
	private static List<Token> defaultChannelTokens(String source) {
		GlslInterfaceLexer lexer = new GlslInterfaceLexer(CharStreams.fromString(source));
		lexer.removeErrorListeners();
		CommonTokenStream stream = new CommonTokenStream(lexer);
		stream.fill();
		return stream.getTokens().stream()
				.filter(token -> token.getChannel() == Token.DEFAULT_CHANNEL)
				.filter(token -> token.getType() != Token.EOF)
				.toList();
	}

	/**
	 * Groups tokens into top-level statements and hands each to parseStatement, which fills the
	 * variable, block and diagnostic lists below. Struct definitions and reference counts come
	 * from the full token list, including function bodies.
	 */
	private GlslInterfaceAnalysis analyzeInterface(String source, StorageDirection direction) {
		if (source == null)
			throw new IllegalArgumentException("source must not be null");

		ArrayList<String> lexicalDiagnostics = new ArrayList<>();
		GlslInterfaceLexer lexer = new GlslInterfaceLexer(CharStreams.fromString(source));
		lexer.removeErrorListeners();
		// Collects each lexer error as "line L:C message" instead of printing it; these messages
		// come first in the diagnostics.
		lexer.addErrorListener(new BaseErrorListener() {
			@Override
			public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
					int charPositionInLine, String msg, RecognitionException e) {
				lexicalDiagnostics.add("line " + line + ":" + charPositionInLine + " " + msg);
			}
		});

		CommonTokenStream stream = new CommonTokenStream(lexer);
		stream.fill();
		List<Token> tokens = stream.getTokens().stream()
				.filter(token -> token.getChannel() == Token.DEFAULT_CHANNEL)
				.filter(token -> token.getType() != Token.EOF).toList();

		ArrayList<GlslVarying> variables = new ArrayList<>();
		ArrayList<GlslInterfaceBlock> blocks = new ArrayList<>();
		List<GlslStructDefinition> structDefinitions = findStructDefinitions(tokens);
		ArrayList<String> diagnostics = new ArrayList<>(lexicalDiagnostics);
		ArrayList<Token> statement = new ArrayList<>();
		// Paren and bracket depth are tracked so that braces inside them are not taken as
		// statement braces. All three counters are clamped at zero, so a stray closer cannot push
		// them negative.
		int braceDepth = 0;
		int parenDepth = 0;
		int bracketDepth = 0;
		boolean keepStatement = false;

		for (Token token : tokens) {
			int type = token.getType();
			if (type == LPAREN)
				parenDepth++;
			else if (type == RPAREN)
				parenDepth = Math.max(0, parenDepth - 1);
			else if (type == LBRACKET)
				bracketDepth++;
			else if (type == RBRACKET)
				bracketDepth = Math.max(0, bracketDepth - 1);

			// Whether to keep brace contents is decided once, at the outermost opening brace, from
			// the tokens gathered so far: "out Block {" keeps them and "void main() {" does not.
			if (type == LBRACE && parenDepth == 0 && bracketDepth == 0) {
				if (braceDepth == 0)
					keepStatement = containsTopLevelStorage(statement, direction);
				braceDepth++;
			} else if (type == RBRACE && parenDepth == 0 && bracketDepth == 0) {
				braceDepth = Math.max(0, braceDepth - 1);
			}

			// brace contents are only collected for interface block declarations
			if (braceDepth != 0 && !keepStatement)
				continue;

			statement.add(token);

			// Only a semicolon outside every bracket ends a statement, so the semicolons inside a
			// kept block body stay part of it.
			if (type == SEMICOLON && braceDepth == 0 && parenDepth == 0 && bracketDepth == 0) {
				parseStatement(statement, direction, variables, blocks, diagnostics);
				statement.clear();
				keepStatement = false;
			} else if (type == RBRACE && braceDepth == 0 && !keepStatement) {
				statement.clear();
			}
		}
		GlslShaderInterface shaderInterface = new GlslShaderInterface(variables, blocks, structDefinitions, diagnostics);
		return new GlslInterfaceAnalysis(shaderInterface, referenceCounts(tokens, shaderInterface));
	}

	/**
	 * Counts every IDENTIFIER token by text, including type names and uses inside function bodies.
	 * It then takes one off for each declared variable, block member and instance name, never
	 * going below zero. For "out vec4 color; void main(){ color = v; }" color ends at 1. The map
	 * keeps the order of first appearance.
	 */
	private static Map<String, Integer> referenceCounts(List<Token> tokens, GlslShaderInterface shaderInterface) {
		LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
		for (Token token : tokens)
			if (token.getType() == IDENTIFIER)
				counts.merge(token.getText(), 1, Integer::sum);
		// the declarations themselves are not counted as references
		for (GlslVarying variable : shaderInterface.outputs())
			counts.computeIfPresent(variable.name(), (name, value) -> Math.max(0, value - 1));
		// Block names are not discounted, so each block name keeps its declaration in its count.
		for (GlslInterfaceBlock block : shaderInterface.outputBlocks()) {
			for (GlslVarying member : block.members())
				counts.computeIfPresent(member.name(), (name, value) -> Math.max(0, value - 1));
			if (block.instanceName() != null)
				counts.computeIfPresent(block.instanceName(), (name, value) -> Math.max(0, value - 1));
		}
		return counts;
	}

	/**
	 * Finds top-level definitions of the form struct Name { ... } and renders each as declaration
	 * text. When a name repeats, the first definition is kept. Dependencies list the other found
	 * struct names used in a body, in order of first appearance, whether those structs are defined
	 * before or after it.
	 */
	private static List<GlslStructDefinition> findStructDefinitions(List<Token> tokens) {
		record Candidate(String name, String declaration, List<Token> body) {}
		ArrayList<Candidate> candidates = new ArrayList<>();
		int braceDepth = 0;
		int parenDepth = 0;
		int bracketDepth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			int type = token.getType();
			if (type == LPAREN) parenDepth++;
			else if (type == RPAREN) parenDepth = Math.max(0, parenDepth - 1);
			else if (type == LBRACKET) bracketDepth++;
			else if (type == RBRACKET) bracketDepth = Math.max(0, bracketDepth - 1);
			// struct is matched by its text because the lexer yields it as an IDENTIFIER.
			// Anonymous structs, and structs not directly followed by a brace, are not recorded.
			if (braceDepth == 0 && parenDepth == 0 && bracketDepth == 0
					&& type == IDENTIFIER && token.getText().equals("struct")
					&& i + 2 < tokens.size() && tokens.get(i + 1).getType() == IDENTIFIER
					&& tokens.get(i + 2).getType() == LBRACE) {
				int close = matchingClose(tokens, i + 2, LBRACE, RBRACE);
				if (close >= 0) {
					String name = tokens.get(i + 1).getText();
					// For example, "struct Light { vec3 color; float power; }" renders as "struct
					// Light{vec3 color;float power;};".
					String declaration = renderTypeDeclaration(tokens.subList(i, close + 1)) + ";";
					candidates.add(new Candidate(name, declaration, List.copyOf(tokens.subList(i + 3, close))));
					// Jumping to the closing brace skips the body and its braces, so the brace
					// depth below never counts a struct body.
					i = close;
					continue;
				}
				// An unterminated struct body ends the whole scan, but structs found earlier are
				// still returned.
				break;
			}
			if (type == LBRACE && parenDepth == 0 && bracketDepth == 0)
				braceDepth++;
			else if (type == RBRACE && parenDepth == 0 && bracketDepth == 0)
				braceDepth = Math.max(0, braceDepth - 1);
		}
		Map<String, Candidate> byName = new LinkedHashMap<>();
		for (Candidate candidate : candidates) byName.putIfAbsent(candidate.name(), candidate);
		ArrayList<GlslStructDefinition> result = new ArrayList<>();
		for (Candidate candidate : byName.values()) {
			LinkedHashSet<String> dependencies = new LinkedHashSet<>();
			for (Token token : candidate.body()) {
				if (token.getType() == IDENTIFIER
						&& !token.getText().equals(candidate.name())
						&& byName.containsKey(token.getText()))
					dependencies.add(token.getText());
			}
			result.add(new GlslStructDefinition(candidate.name(), candidate.declaration(), List.copyOf(dependencies)));
		}
		return result;
	}

	/**
	 * Tells whether a storage keyword appears outside parentheses and brackets, which is how a
	 * brace is recognised as an interface block body. Depths here are not clamped, unlike in the
	 * grouping loops.
	 */
	private static boolean containsTopLevelStorage(List<Token> statement, StorageDirection direction) {
		int parenDepth = 0;
		int bracketDepth = 0;
		for (Token token : statement) {
			if (token.getType() == LPAREN) {
				parenDepth++;
			} else if (token.getType() == RPAREN) {
				parenDepth--;
			} else if (token.getType() == LBRACKET) {
				bracketDepth++;
			} else if (token.getType() == RBRACKET) {
				bracketDepth--;
			} else if (parenDepth == 0 && bracketDepth == 0 && isStorage(token.getType(), direction)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Statements with no top-level storage keyword are ignored. A brace after the storage keyword
	 * marks an interface block; otherwise the statement is a plain declaration.
	 */
	private static void parseStatement(List<Token> statement, StorageDirection direction,
			List<GlslVarying> variables, List<GlslInterfaceBlock> blocks, List<String> diagnostics) {
		int storage = findStorage(statement, direction);
		if (storage < 0)
			return;
		// The varying keyword is recorded on the result so that legacy declarations stay
		// distinguishable.
		boolean legacyVarying = statement.get(storage).getType() == VARYING;
		int brace = findType(statement, LBRACE, storage + 1);
		if (brace >= 0)
			parseInterfaceBlock(statement, storage, brace, legacyVarying, blocks, diagnostics);
		else
			parseVariables(statement, storage, legacyVarying, variables, diagnostics);
	}

	/**
	 * Returns the index of the first top-level storage keyword for the direction, or -1. Arguments
	 * of layout(...) are skipped because they sit inside parentheses.
	 */
	private static int findStorage(List<Token> statement, StorageDirection direction) {
		int parenDepth = 0;
		int bracketDepth = 0;
		for (int index = 0; index < statement.size(); index++) {
			int type = statement.get(index).getType();
			if (type == LPAREN) {
				parenDepth++;
			} else if (type == RPAREN) {
				parenDepth--;
			} else if (type == LBRACKET) {
				bracketDepth++;
			} else if (type == RBRACKET) {
				bracketDepth--;
			} else if (parenDepth == 0 && bracketDepth == 0 && isStorage(type, direction)) {
				return index;
			}
		}
		return -1;
	}

	private static boolean isStorage(int type, StorageDirection direction) {
		return type == VARYING
				|| (direction == StorageDirection.OUTPUT
						? type == OUT
						: type == IN);
	}

	/**
	 * Builds one GlslVarying per declarator, all sharing layout, qualifiers, type and invariant
	 * flag. Array sizes written after the type apply to every declarator and come before the
	 * declarator's own: "out vec4[2] a, b[3];" gives a [2] and b [2, 3].
	 */
	private static void parseVariables(List<Token> statement, int storageIndex, boolean legacyVarying,
			List<GlslVarying> variables, List<String> diagnostics) {
		ParsedPrefix prefix = parsePrefix(statement, storageIndex, storageIndex + 1, statement.size());
		// The token after the last qualifier must be an identifier, which is taken as the type;
		// otherwise nothing is added.
		if (prefix.typeIndex < 0) {
			diagnostics.add("Ignored output declaration without a type: " + render(statement));
			return;
		}

		int cursor = prefix.typeIndex + 1;
		List<String> typeDimensions = readArrayDimensions(statement, cursor, statement.size());
		while (cursor < statement.size() && statement.get(cursor).getType() == LBRACKET)
			cursor = skipBalanced(statement, cursor, LBRACKET, RBRACKET);
		// Declarators are split at commas outside brackets, parentheses and braces, so an
		// initializer that contains commas stays whole.
		for (List<Token> declarator : splitTopLevel(statement.subList(cursor, statement.size()), COMMA)) {
			int nameIndex = firstType(declarator, IDENTIFIER);
			if (nameIndex < 0)
				continue;
			String name = declarator.get(nameIndex).getText();
			// Names beginning with gl_ are skipped, and no diagnostic is added for them.
			if (name.startsWith("gl_"))
				continue;
			ArrayList<String> dimensions = new ArrayList<>(typeDimensions);
			dimensions.addAll(readArrayDimensions(declarator, nameIndex + 1, declarator.size()));
			variables.add(new GlslVarying(prefix.layout, prefix.qualifiers,
					statement.get(prefix.typeIndex).getText(), name, dimensions, prefix.invariant, legacyVarying));
		}
	}

	/**
	 * The prefix up to the brace supplies layout, qualifiers and the block name. The body is split
	 * into members at depth-zero semicolons, and the first identifier after the closing brace is
	 * the instance name.
	 */
	private static void parseInterfaceBlock(List<Token> statement, int storageIndex, int braceIndex,
			boolean legacyVarying, List<GlslInterfaceBlock> blocks, List<String> diagnostics) {
		ParsedPrefix prefix = parsePrefix(statement, storageIndex, storageIndex + 1, braceIndex);
		if (prefix.typeIndex < 0) {
			diagnostics.add("Ignored unnamed output interface block: " + render(statement));
			return;
		}

		int closeIndex = matchingClose(statement, braceIndex, LBRACE, RBRACE);
		if (closeIndex < 0) {
			diagnostics.add("Ignored unterminated output interface block: " + render(statement));
			return;
		}

		ArrayList<GlslVarying> members = new ArrayList<>();
		int memberStart = braceIndex + 1;
		int braceDepth = 0;
		// Tokens after the last member semicolon and before the closing brace are not parsed.
		for (int index = memberStart; index < closeIndex; index++) {
			int type = statement.get(index).getType();
			if (type == LBRACE) {
				braceDepth++;
			} else if (type == RBRACE) {
				braceDepth--;
			} else if (type == SEMICOLON && braceDepth == 0) {
				List<Token> member = statement.subList(memberStart, index + 1);
				parseMember(member, members, diagnostics);
				memberStart = index + 1;
			}
		}

		// Stays null, with no dimensions, when the block has no instance name.
		String instanceName = null;
		int instanceIndex = -1;
		for (int index = closeIndex + 1; index < statement.size(); index++) {
			if (statement.get(index).getType() == IDENTIFIER) {
				instanceName = statement.get(index).getText();
				instanceIndex = index;
				break;
			}
		}
		List<String> dimensions = instanceIndex < 0 ? List.of()
				: readArrayDimensions(statement, instanceIndex + 1, statement.size());
		blocks.add(new GlslInterfaceBlock(prefix.layout, prefix.qualifiers,
				statement.get(prefix.typeIndex).getText(), instanceName, dimensions, members,
				prefix.invariant, legacyVarying));
	}

	/**
	 * Parses one block member that ends with its semicolon. A member layout is skipped and not
	 * kept, so members always carry an empty layout and legacyVarying set to false. Unlike in
	 * parsePrefix, repeated qualifiers are not removed.
	 */
	private static void parseMember(List<Token> member, List<GlslVarying> members, List<String> diagnostics) {
		int cursor = 0;
		ArrayList<String> qualifiers = new ArrayList<>();
		boolean invariant = false;
		while (cursor < member.size()) {
			int type = member.get(cursor).getType();
			// A bare semicolon, meaning an empty member, is ignored without a diagnostic.
			if (type == SEMICOLON) {
				return;
			} else if (type == LAYOUT) {
				cursor = skipLayout(member, cursor);
			} else if (DECLARATION_QUALIFIERS.contains(type)) {
				if (type == INVARIANT) invariant = true;
				else if (type != PRECISE) qualifiers.add(member.get(cursor).getText());
				cursor++;
			} else {
				break;
			}
		}

		// Any token other than an identifier at the type position is reported and the member is
		// skipped.
		if (cursor >= member.size() || member.get(cursor).getType() != IDENTIFIER) {
			diagnostics.add("Ignored unsupported interface-block member: " + render(member));
			return;
		}

		String typeName = member.get(cursor).getText();
		int afterType = cursor + 1;
		List<String> typeDimensions = readArrayDimensions(member, afterType, member.size());
		int declaratorStart = afterType;
		while (declaratorStart < member.size() && member.get(declaratorStart).getType() == LBRACKET)
			declaratorStart = skipBalanced(member, declaratorStart, LBRACKET, RBRACKET);
		for (List<Token> declarator : splitTopLevel(member.subList(declaratorStart, member.size()), COMMA)) {
			int nameIndex = firstType(declarator, IDENTIFIER);
			if (nameIndex < 0)
				continue;
			ArrayList<String> dimensions = new ArrayList<>(typeDimensions);
			dimensions.addAll(readArrayDimensions(declarator, nameIndex + 1, declarator.size()));
			members.add(new GlslVarying("", qualifiers, typeName, declarator.get(nameIndex).getText(),
					dimensions, invariant, false));
		}
	}

	/**
	 * Reads layout and qualifiers from every token before start, which is the storage keyword, and
	 * from the run that begins at searchStart. The first token after that run is the type if it is
	 * an IDENTIFIER before searchEnd. The last layout found wins, and qualifiers keep first-seen
	 * order with no repeats: "flat out flat vec2 uv;" yields [flat].
	 */
	private static ParsedPrefix parsePrefix(List<Token> tokens, int start, int searchStart, int searchEnd) {
		String layout = "";
		ArrayList<String> qualifiers = new ArrayList<>();
		boolean invariant = false;
		for (int index = 0; index < start; index++) {
			int type = tokens.get(index).getType();
			if (type == LAYOUT) {
				int end = skipLayout(tokens, index);
				layout = render(tokens.subList(index, Math.min(end, tokens.size())));
				// One is subtracted because the for loop adds one, which lands on the first token
				// after the layout.
				index = end - 1;
			} else if (DECLARATION_QUALIFIERS.contains(type)) {
				if (type == INVARIANT) invariant = true;
				else if (type != PRECISE) qualifiers.add(tokens.get(index).getText());
			}
		}

		// Unlike the loop above, this run stops at the first token that is neither a layout nor a
		// qualifier.
		int index = searchStart;
		while (index < searchEnd) {
			int type = tokens.get(index).getType();
			if (type == LAYOUT) {
				int end = skipLayout(tokens, index);
				layout = render(tokens.subList(index, Math.min(end, tokens.size())));
				index = end;
			} else if (DECLARATION_QUALIFIERS.contains(type)) {
				if (type == INVARIANT) invariant = true;
				else if (type != PRECISE) qualifiers.add(tokens.get(index).getText());
				index++;
			} else {
				break;
			}
		}

		int typeIndex = index < searchEnd && tokens.get(index).getType() == IDENTIFIER
				? index : -1;
		return new ParsedPrefix(layout, List.copyOf(new LinkedHashSet<>(qualifiers)), invariant, typeIndex);
	}

	/**
	 * Returns the index just past layout(...), or just past the keyword when no parenthesis
	 * follows. An unclosed parenthesis gives tokens.size().
	 */
	private static int skipLayout(List<Token> tokens, int layoutIndex) {
		int index = layoutIndex + 1;
		return index < tokens.size() && tokens.get(index).getType() == LPAREN
				? skipBalanced(tokens, index, LPAREN, RPAREN)
				: index;
	}

	/**
	 * Returns the index just past the matching closer, or tokens.size() when there is none, so the
	 * callers' scans stop.
	 */
	private static int skipBalanced(List<Token> tokens, int openIndex, int open, int close) {
		int closeIndex = matchingClose(tokens, openIndex, open, close);
		return closeIndex < 0 ? tokens.size() : closeIndex + 1;
	}

	/**
	 * Counts nesting from openIndex, which should hold an opener, and returns the index of the
	 * closer that brings the depth back to zero, or -1 if the list ends first. For "[ a [ 1 ] ]"
	 * from index 0 it returns 5.
	 */
	private static int matchingClose(List<Token> tokens, int openIndex, int open, int close) {
		int depth = 0;
		for (int index = openIndex; index < tokens.size(); index++) {
			if (tokens.get(index).getType() == open) depth++;
			else if (tokens.get(index).getType() == close && --depth == 0) return index;
		}
		return -1;
	}

	/**
	 * Reads consecutive bracket groups starting at start and returns the inner text of each:
	 * "[4][N*2]" gives ["4", "N*2"], and an unsized "[]" gives an empty string. It stops at the
	 * first non-bracket token or at an unclosed bracket.
	 */
	private static List<String> readArrayDimensions(List<Token> tokens, int start, int endExclusive) {
		ArrayList<String> dimensions = new ArrayList<>();
		int index = start;
		while (index < endExclusive && tokens.get(index).getType() == LBRACKET) {
			int close = matchingClose(tokens, index, LBRACKET, RBRACKET);
			if (close < 0) break;
			dimensions.add(render(tokens.subList(index + 1, close)));
			index = close + 1;
		}
		return dimensions;
	}

	/**
	 * Splits at separators not nested in any kind of bracket. The pieces are subList views of the
	 * input and stay valid only while the input is unchanged. There is always at least one piece,
	 * and a trailing separator gives an empty last piece.
	 */
	private static List<List<Token>> splitTopLevel(List<Token> tokens, int separator) {
		ArrayList<List<Token>> result = new ArrayList<>();
		int start = 0;
		int parenDepth = 0;
		int bracketDepth = 0;
		int braceDepth = 0;
		for (int index = 0; index < tokens.size(); index++) {
			int type = tokens.get(index).getType();
			if (type == LPAREN) parenDepth++;
			else if (type == RPAREN) parenDepth--;
			else if (type == LBRACKET) bracketDepth++;
			else if (type == RBRACKET) bracketDepth--;
			else if (type == LBRACE) braceDepth++;
			else if (type == RBRACE) braceDepth--;
			else if (type == separator && parenDepth == 0 && bracketDepth == 0 && braceDepth == 0) {
				result.add(tokens.subList(start, index));
				start = index + 1;
			}
		}
		result.add(tokens.subList(start, tokens.size()));
		return result;
	}

	private static int firstType(List<Token> tokens, int type) {
		return findType(tokens, type, 0);
	}

	private static int findType(List<Token> tokens, int type, int start) {
		for (int index = start; index < tokens.size(); index++)
			if (tokens.get(index).getType() == type)
				return index;
		return -1;
	}

	/**
	 * Joins token text for diagnostics, layouts and array sizes. Semicolons are left out, and a
	 * space goes only between word-like tokens, so "layout ( location = 0 )" renders as
	 * "layout(location=0)".
	 */
	private static String render(List<Token> tokens) {
		StringBuilder result = new StringBuilder();
		Token previous = null;
		for (Token token : tokens) {
			if (token.getType() == SEMICOLON) continue;
			if (needsSpace(previous, token)) result.append(' ');
			result.append(token.getText());
			previous = token;
		}
		return result.toString();
	}

	/**
	 * Joins tokens the same way as render but keeps semicolons, which struct bodies need between
	 * members.
	 */
	private static String renderTypeDeclaration(List<Token> tokens) {
		StringBuilder result = new StringBuilder();
		Token previous = null;
		for (Token token : tokens) {
			if (needsSpace(previous, token)) result.append(' ');
			result.append(token.getText());
			previous = token;
		}
		return result.toString();
	}

	// Two adjacent word-like tokens must stay separated by a space.
	private static boolean needsSpace(Token previous, Token token) {
		if (previous == null) return false;
		int left = previous.getType();
		int right = token.getType();
		boolean leftWord = left == IDENTIFIER || left == INT_LITERAL
				|| left == FLOAT_LITERAL || DECLARATION_QUALIFIERS.contains(left)
				|| left == IN || left == OUT || left == VARYING
				|| left == LAYOUT;
		boolean rightWord = right == IDENTIFIER || right == INT_LITERAL
				|| right == FLOAT_LITERAL || DECLARATION_QUALIFIERS.contains(right)
				|| right == IN || right == OUT || right == VARYING
				|| right == LAYOUT;
		return leftWord && rightWord;
	}

	/**
	 * Holds the result of parsePrefix; typeIndex is -1 when no type identifier follows the
	 * qualifiers.
	 */
	private record ParsedPrefix(String layout, List<String> qualifiers, boolean invariant, int typeIndex) {
	}
}
