// Stand-in for Iris: settings a pack may change while it runs (a parameter type here).
package net.irisshaders.iris.shaderpack.option;

public class RealtimeSettings {
}
