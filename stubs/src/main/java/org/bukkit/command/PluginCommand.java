// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.command;

import stubs.StubServer;

public final class PluginCommand extends Command {
    public void setExecutor(CommandExecutor executor) {
        StubServer.get().setExecutor(this, executor);
    }
}
