// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
