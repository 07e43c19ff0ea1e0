// Stand-in for the Bukkit server API.
package org.bukkit;

import java.io.*;
import java.util.*;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final World world = new World();

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.load(new File("plugins/CosmoRedstone"));
        CommandSender console = new CommandSender();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) server.dispatch(console, line);
        }
    }

    // Reads plugin.yml, creates its main class, registers its commands and enables it
    @SuppressWarnings("unchecked")
    public void load(File dataFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, (String) description.get("name"), dataFolder);
        for (String name : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(name, new PluginCommand(name, plugin));
        }
        plugin.onEnable();
    }

    // A console line: the command's name, then its arguments
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // The last word of the line is the one being typed, and may be empty
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Only names from plugin.yml's commands are found; unlike in Bukkit, aliases are never
     * registered.
     */
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    public PluginManager getPluginManager() { return pluginManager; }

    /**
     * There is one unnamed world here, whereas Bukkit's getWorld takes a name or an id.
     */
    public World getWorld() { return world; }
}
