// Stand-in for Iris: names one of a pack's programs (a parameter type here).
package net.irisshaders.iris.pipeline.programs;

public enum ShaderKey {
}
