// Stand-in for MTR 4's mod class: main is null until MTR's server side runs (the example host sets it).
package org.mtr.mod;

import org.mtr.core.Main;

public final class Init {
    public static Main main;

    private Init() {
    }
}
