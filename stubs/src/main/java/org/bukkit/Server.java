/*
 * Unlike Bukkit, where Server is an interface that the running server implements, this stub is a
 * concrete class that also loads plug-ins, ticks the scheduler and reads console lines acting for
 * its single player.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.massivecraft.factions.entity.BoardColl;
import com.massivecraft.factions.entity.Faction;
import com.massivecraft.massivecore.ps.PS;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for a Minecraft server: two generated worlds, one player played from the console,
 * the plug-ins of plugins/, their commands and events, and a scheduler ticked 20 times a second.
 */
public class Server {
	private final File folder;
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, World> worlds = Map.of("world", new World("world"), "world_nether", new World("world_nether"));
	private final CommandSender console = new CommandSender();
	public final Player player;

	/** With factions, a plug-in named Factions is present. */
	public Server(File folder, boolean factions) {
		this.folder = folder;
		// Each new server replaces the static one, whereas Bukkit's setServer refuses to redefine
		// it once set.
		Bukkit.server = this;
		World world = worlds.get("world");
		player = new Player(this, "Steve", new Location(world, 0.5, world.getGroundHeight(0, 0) + 1, 0.5));
		if (factions) {
			pluginManager.plugins.put("Factions", new JavaPlugin());
		}
	}

	public File getPluginsFolder() {
		return new File(folder, "plugins");
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public World getWorld(String name) {
		return worlds.get(name);
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	/** Loads the plug-in in a jar or a classes folder: its plugin.yml, then its main class. */
	public void load(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
		PluginDescriptionFile description = new PluginDescriptionFile(YamlConfiguration.loadConfiguration(
				new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)));
		pluginManager.plugins.put(description.getName(), JavaPlugin.create(description, loader.loadClass(description.getMain())));
	}

	public void enable() {
		for (JavaPlugin plugin : pluginManager.plugins.values()) {
			plugin.onEnable();
		}
	}

	public boolean isDefaultPermission(String node) {
		return pluginManager.plugins.values().stream().anyMatch(plugin -> plugin.getDescription() != null && plugin.getDescription().isDefaultPermission(node));
	}

	public void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			scheduler.tick();
		}
	}

	/** Carries out one console line; false once the server has stopped. */
	public boolean console(String line) {
		String[] words = line.trim().split(" +");
		switch (words[0]) {
		case "console":
			dispatch(console, line.trim().substring("console".length()).trim());
			break;
		case "move":
			Location to = location(player.getWorld(), words, 1);
			// The player is moved whatever the listeners do, while Bukkit keeps him in place when
			// a listener cancels the move; this event cannot be cancelled at all.
			pluginManager.callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
			player.teleport(to);
			break;
		case "tp":
			player.teleport(location(getWorld(words[1]), words, 2));
			break;
		case "sign":
			player.getWorld().setSign(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]), line.trim().split(" +", 5)[4]);
			break;
		case "click":
			Block block = player.getWorld().getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
			pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block));
			break;
		case "perm":
			player.setPermission(words[1].replaceFirst("^-", ""), !words[1].startsWith("-"));
			break;
		case "claim":
			BoardColl.get().claim(PS.valueOf(player.getLocation()), Faction.get(words[1]));
			break;
		case "stop":
			for (JavaPlugin plugin : pluginManager.plugins.values()) {
				plugin.onDisable();
			}
			return false;
		default:
			dispatch(player, line.trim());
		}
		return true;
	}

	private static Location location(World world, String[] words, int from) {
		return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
	}

	/** Hands "/LABEL ARGS" to the plug-in that declares LABEL as a command or an alias. */
	private void dispatch(CommandSender sender, String line) {
		String[] words = line.replaceFirst("^/", "").split(" +");
		for (JavaPlugin plugin : pluginManager.plugins.values()) {
			String name = plugin.getDescription() == null ? null : plugin.getDescription().getCommand(words[0]);
			if (name != null) {
				// The value onCommand returns is ignored here, whereas Bukkit sends the command's
				// usage message from plugin.yml when it is false.
				plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
				return;
			}
		}
		sender.sendMessage("Unknown command.");
	}

	/** Starts in the current folder with the jars of plugins/; the word factions makes Factions present. */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), Arrays.asList(args).contains("factions"));
		File[] jars = server.getPluginsFolder().listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			server.load(jar);
		}
		server.enable();
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> step(() -> {
			server.tick(1);
			return true;
		}), 50, 50, TimeUnit.MILLISECONDS);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (boolean running = true; running;) {
			String line = in.readLine();
			running = step(() -> server.console(line == null ? "stop" : line)) && line != null;
		}
		System.exit(0);
	}

	/** Runs one tick or console line at a time; an exception is printed, and the server goes on. */
	private static synchronized boolean step(BooleanSupplier step) {
		try {
			return step.getAsBoolean();
		} catch (RuntimeException e) {
			e.printStackTrace();
			return true;
		}
	}
}
