// Stand-in for Iris: a name and a value (a preprocessor define).
package net.irisshaders.iris.helpers;

public record StringPair(String key, String value) {
}
