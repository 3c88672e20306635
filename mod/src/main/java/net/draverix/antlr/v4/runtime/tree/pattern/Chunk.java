package net.draverix.antlr.v4.runtime.tree.pattern;

/** A chunk is either a token tag, a rule tag, or a span of literal text within a
 *  tree pattern.
 */
abstract class Chunk {
}
