// Stand-in for the com.leo SimpleArcLoader library: only the loader styles that callers name.
package com.leo.simplearcloader;

public class SimpleArcLoader {

    public enum STYLE { COMPLETE_ARC }
}
