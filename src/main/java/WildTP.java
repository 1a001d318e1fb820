/*
 * Teleports players to a random spot inside a configured x/z rectangle, triggered by the wild or
 * wilderness command or by clicking a sign whose first line matches the configured sign text. Each
 * trigger either teleports at once (no delay, or the bypass permission) or schedules a delayed
 * task whose id is kept in task, which playerMove cancels if the player moves. A per-name cooldown
 * map is counted down once per second by a repeating task, loaded from Storage.yml in onEnable and
 * written back in onDisable. With the factions setting on, delayed teleports reroll the spot until
 * check accepts the faction claiming it.
 */
import com.massivecraft.factions.entity.BoardColl;
import com.massivecraft.factions.entity.Faction;
import com.massivecraft.massivecore.ps.PS;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class WildTP extends JavaPlugin implements Listener {
	
	/**
	 * Seconds remaining per player name. Any entry blocks teleporting, whatever its value, so an
	 * entry at 0 still blocks until the next countdown tick removes it. Keyed by name so the map
	 * can be written to Storage.yml as a plain section.
	 */
	Map<String, Integer> cooldown = new HashMap<>();
	/**
	 * Scheduler ids of pending delayed teleports, keyed by Player; an entry exists only between
	 * scheduling and the task either running or being cancelled.
	 */
	Map<Player, Integer> task = new HashMap<>();
	/**
	 * Read once when the plugin object is built; the reload subcommand re-reads cooldownint and
	 * factionsEnabled, and message is overwritten with the filled-in text on each teleport.
	 */
	int cooldownint = this.getConfig().getInt("teleport-cooldown");
	String message = this.getConfig().getString("teleported-message");
	boolean factionsEnabled = this.getConfig().getBoolean("factions");
	/**
	 * Compared by reference in check; they stay null unless a plugin named Factions is loaded at
	 * enable time.
	 */
	Faction wild = null, safe = null, war = null;
	
	FileConfiguration storageC = null;
    File storage = null;
	
	/**
	 * reload() has to run before storageC is read below, because storageC is null until reload
	 * assigns it.
	 */
	public void onEnable() {
		this.getConfig().options().copyDefaults(true);
		saveDefaultConfig();
	    this.getServer().getPluginManager().registerEvents(this, this);
		if(getServer().getPluginManager().getPlugin("Factions") != null) {
			wild = Faction.get("none");
			safe = Faction.get("safezone");
			war = Faction.get("warzone");
		}
		reload();
        // getValues(true) flattens nested keys, and every stored value must be an integer for the
        // cast to succeed.
        if(storageC.get("Cooldowns") != null) {
	        for(String p : storageC.getConfigurationSection("Cooldowns").getValues(true).keySet()) {
	        	cooldown.put(p, (int) storageC.getConfigurationSection("Cooldowns").getValues(true).get(p));
	        }
        }else {
        	// With no saved section the key gets a placeholder string; onDisable later replaces it
        	// with a real section built from the map.
        	storageC.set("Cooldowns", "None");
        }
        // Count every cooldown down once per second and drop the expired ones
    	Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			public void run() {
				// Removal goes through the iterator because removing through the map during keySet
				// iteration would throw ConcurrentModificationException; put on an existing key
				// only changes a value. Example: a cooldown of 3 reads 2, 1, 0 on the next three
				// ticks and is removed on the fourth, so it blocks for about four seconds.
				for(Iterator<String> it = cooldown.keySet().iterator(); it.hasNext();) {
					String p = it.next();
					if(cooldown.get(p) == 0) {
						it.remove();
					}else {
						cooldown.put(p, (cooldown.get(p) - 1));
					}
				}
			}
		}, 20, 20);
	}
	
    public void onDisable() {
        // Writes the live map as the Cooldowns section so remaining seconds carry over a restart;
        // expired entries are already gone from the map.
        storageC.createSection("Cooldowns", cooldown);
        this.save();
        log("&bWild&aTP &7>> &cSaved: &e" + cooldown);
    }
    
    /**
     * Builds only the File handle for Storage.yml in the data folder, then loads it. The bundled
     * Storage.yml resource is attached as defaults, so keys missing from the disk copy read from
     * the jar.
     */
    private void reload() {
    	if (this.storage == null) {
    		this.storage = new File(this.getDataFolder(), "Storage.yml");
        }
    	this.storageC = YamlConfiguration.loadConfiguration(this.storage);
    	
        Reader defConfigStream = null;
        try {
            defConfigStream = new InputStreamReader(this.getResource("Storage.yml"), "UTF8");
        } catch (UnsupportedEncodingException e) {}
        
        if (defConfigStream != null) {
        	YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
        	this.storageC.setDefaults(defConfig);
        }
    }
    
    /**
     * Calls reload first if either handle is missing so the save has a target. An IOException from
     * the write is caught and ignored.
     */
    private void save() {
    	if (this.storageC == null || this.storage == null) {
            this.reload();
        }
        try {
            this.storageC.save(storage);
        } catch (IOException e) {}
    }
	
    private void log(String message) {
    	// Rewrites each & followed by a colour or format character into the section-sign form the
    	// console renders, leaving other & characters untouched.
    	Bukkit.getServer().getConsoleSender().sendMessage(message.replaceAll("&([0-9a-fk-or])", "\u00A7$1"));
    }
    
	/**
	 * Reads the three config flags on every call and accepts loc when its claiming faction is one
	 * of the enabled kinds. The cascade is the same as OR-ing each enabled flag with its reference
	 * match, and it yields false when no flag is on. Example: wilderness and warzone true,
	 * safezone false, so the third branch runs and a safezone claim returns false.
	 */
	private boolean check(Location loc) {
		boolean wilderness = this.getConfig().getBoolean("wilderness");
		boolean safezone = this.getConfig().getBoolean("safezone");
		boolean warzone = this.getConfig().getBoolean("warzone");
		// PS.valueOf turns the Bukkit location into the MassiveCore position type the board lookup
		// takes.
		Faction faction = BoardColl.get().getFactionAt(PS.valueOf(loc));
		if(wilderness && safezone && warzone) {
			if(wild == faction || safe == faction || war == faction) {
				return true;
			}else {
				return false;
			}
		}else if(wilderness && safezone) {
			if(wild == faction || safe == faction) {
				return true;
			}else {
				return false;
			}
		}else if(wilderness && warzone) {
			if(wild == faction || war == faction) {
				return true;
			}else {
				return false;
			}
		}else if(safezone && warzone) {
			if(safe == faction || war == faction) {
				return true;
			}else {
				return false;
			}
		}else if(wilderness) {
			if(wild == faction) {
				return true;
			}else {
				return false;
			}
		}else if(safezone) {
			if(safe == faction) {
				return true;
			}else {
				return false;
			}
		}else if(warzone) {
			if(war == faction) {
				return true;
			}else {
				return false;
			}
		} 
		return false;
	}
	
	private String format(String format) {
		return ChatColor.translateAlternateColorCodes('&', format);
	}
	
	/**
	 * Each smaller unit subtracts the whole larger units already counted. Example: 3725 gives
	 * hours 1, minutes 62, printed as 1 hour(s), 2 min, 5 sec; 90061 gives days 1, hours 25,
	 * minutes 1501, printed as 1 day(s), 1 hour(s), 1 min, 1 sec.
	 */
	private String time(long time) {
		String print;
		long days = time / 3600 / 24;
		long hours = time / 3600;
		long minutes = time / 60;
		if(days >= 1) {
			print = String.format("%d day(s), %d hour(s), %d min, %d sec", days, hours - 24 * days, minutes - hours * 60, time - minutes * 60);
		}else if(hours >= 1) {
			print = String.format("%d hour(s), %d min, %d sec", hours, minutes - hours * 60, time - minutes * 60);
		}else if(minutes >= 1) {
			print = String.format("%d min, %d sec", minutes, time - minutes * 60);
		}else {
			print = String.format("%d sec", time);
		}
		return print;
	}
	
	@EventHandler
	public void playerMove(PlayerMoveEvent event) {
		// Only players with a pending delayed teleport are checked; other movement is ignored.
		if(task.containsKey(event.getPlayer())) {
			String tpcanceled = this.getConfig().getString("teleport-canceled");
			// Cancel the pending teleport once the player has moved noticeably
			if(Math.round(event.getFrom().getBlockX() * 0.3) != Math.round(event.getTo().getBlockX() 
					* 0.3) || Math.round(event.getFrom().getBlockY() * 0.3) != Math.round(event.getTo().getBlockY() 
					* 0.3) || Math.round(event.getFrom().getBlockZ() * 0.3) != Math.round(event.getTo().getBlockZ() * 0.3)){
				// Reached only when one axis's block coordinate, scaled by 0.3 and rounded,
				// changes. Example: x going 1 to 2 gives 0.3 and 0.6, which round to 0 and 1, so
				// the teleport is cancelled; x going 2 to 3 gives 0.6 and 0.9, both rounding to 1,
				// so it is not. The entry is removed so later moves do not cancel again.
				Bukkit.getScheduler().cancelTask(task.get(event.getPlayer()));
				event.getPlayer().sendMessage(format(tpcanceled));
				task.remove(event.getPlayer());
			}
		}
	}
	
	@EventHandler
	public void signClick(PlayerInteractEvent event) {
		// Read on every interaction. The comparison strips colours on both sides, ignores case and
		// looks only at the sign's first line.
		String signT = this.getConfig().getString("sign-text");
		if (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_BLOCK) {
			if(event.getClickedBlock().getState() instanceof Sign) {
				if(ChatColor.stripColor(signT).equalsIgnoreCase(ChatColor.stripColor(((Sign)event.getClickedBlock().getState()).getLine(0)))) {
					final Player p = event.getPlayer();
					// These are final so the delayed Runnable below can capture them; they hold
					// the config values as of the click, not as of the moment the task runs.
					final String cordsformat = this.getConfig().getString("cords-format"), disabledWorld = this.getConfig().getString("disabled-world"),
							worlds = this.getConfig().getString("command-worlds"), world = this.getConfig().getString("teleport-world"), 
							teleporting = this.getConfig().getString("teleporting"),
							noPermission = this.getConfig().getString("no-permission-message"), 
							inCooldown = this.getConfig().getString("player-in-cooldown");
					final boolean waterdisabled = this.getConfig().getBoolean("no-teleport-in-water"), 
							enabled = this.getConfig().getBoolean("enabled");
					final int timer = this.getConfig().getInt("teleport-delay"), xmin = this.getConfig().getInt("minimum-x"),
							xmax = this.getConfig().getInt("maximum-x"), zmin = this.getConfig().getInt("minimum-z"),
							zmax = this.getConfig().getInt("maximum-z");
					// Any earlier pending teleport is cancelled first, so a player has at most one
					// scheduled task.
					if(task.containsKey(p)) {
						Bukkit.getScheduler().cancelTask(task.get(p));
						task.remove(p);
					}
					if(p.hasPermission("wildtp.wild")) {
						if(!cooldown.containsKey(p.getName())) {
							// Immediate path: taken when the delay is zero or negative, or when
							// the player holds the bypass permission.
							if(timer <= 0 || p.hasPermission("wildtp.bypass")) {
								Random random = new Random();
								// Uniform in [xmin, xmax); e.g. xmin -1000, xmax 1000 and
								// nextDouble 0.25 give x = -500.
								double x = (xmin + (xmax - xmin) * random.nextDouble());
								double z = (zmin + (zmax - zmin) * random.nextDouble());
								Location originalLocation = p.getLocation(), teleportLocation = null;
								World tpWorld = enabled ? p.getServer().getWorld(world) : p.getWorld();
								int y = 150;
								boolean isOnLand = false;
								// Scans down from y 150 to the first non-air block. If the column
								// is air all the way, the loop ends with y at 0 while
								// teleportLocation keeps y 1, so the message shows 0.
								while (!isOnLand && y > 0) {
								    teleportLocation = new Location(tpWorld, x, y, z);
								    if (teleportLocation.getBlock().getType() != Material.AIR) {
								        isOnLand = true;
								    } else {
								        y--;
								    }
								}
								// %cords% is filled from cordsformat with x and z rounded to whole
								// numbers. %blocksaway% is the straight-line distance from the
								// starting spot, truncated to an int.
								message = this.getConfig().getString("teleported-message").replaceAll("%cords%", cordsformat.replaceAll("%x%", String.format("%.0f", x)).replaceAll("%y%", y + "").replaceAll("%z%",  String.format("%.0f", z))).replaceAll("%blocksaway%", (int) teleportLocation.distance(originalLocation) + "");
								if(enabled) {
									message = message.replaceAll("%world%", world);
								}else {
									message = message.replaceAll("%world%", p.getWorld().getName());
								}
								// The cooldown is set only when a teleport will actually happen.
								// worlds.contains is a substring test on the raw config string, so
								// a world named world passes when the string lists world_nether.
								if(!p.hasPermission("wildtp.bypass") && (enabled || worlds.contains(p.getWorld().getName()))) {
									cooldown.put(p.getName(), cooldownint);
								}
								if(enabled) {
									// The +1 places the player one block above the block the scan
									// found.
									p.teleport(new Location(p.getServer().getWorld(world), teleportLocation.getX(), teleportLocation.getY() + 1, teleportLocation.getZ()));
									p.sendMessage(format(message));
									return;
								}else if(worlds.contains(p.getWorld().getName())) {
									p.teleport(new Location(p.getWorld(), teleportLocation.getX(), teleportLocation.getY() + 1, teleportLocation.getZ()));
									p.sendMessage(format(message));
									return;
								}else {
									p.sendMessage(format(disabledWorld));
									return;
								}
							}else {
								// Delayed path: the message goes out now and the task runs after
								// timer*20 ticks at 20 ticks per second, e.g. a delay of 5 gives
								// 100 ticks.
								p.sendMessage(format(teleporting));
								// Runs on the main thread. The player's location is read only when
								// it fires, so the distance counts from where the player stands
								// after the delay.
								int taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
					        		public void run() {
					        			Random random = new Random();
										double x = (xmin + (xmax - xmin) * random.nextDouble());
										double z = (zmin + (zmax - zmin) * random.nextDouble());
										Location originalLocation = p.getLocation(), teleportLocation = null;
										World tpWorld = enabled ? p.getServer().getWorld(world) : p.getWorld();
										boolean notWater = false, safe = false;
										// The outer loop repeats until check accepts a spot. With
										// water disabled, the inner loop also rerolls columns
										// whose highest block is STATIONARY_WATER; flowing water
										// is not compared.
										if(factionsEnabled) {
											while(!safe) {
												if(waterdisabled) {
													while(!notWater) {
														teleportLocation = tpWorld.getHighestBlockAt((int) x, (int)z).getLocation();
														if(teleportLocation.getBlock().getType() == Material.STATIONARY_WATER) {
															x = (xmin + (xmax - xmin) * random.nextDouble());
															z = (zmin + (zmax - zmin) * random.nextDouble());
															teleportLocation = tpWorld.getHighestBlockAt((int) x, (int)z).getLocation();
														}else {
															notWater = true;
														}
														// A faction rejection resets notWater so the inner
														// loop retries at the new x and z; acceptance sets
														// safe, which ends both loops.
														if(!check(teleportLocation)) {
															notWater = false;
															x = (xmin + (xmax - xmin) * random.nextDouble());
															z = (zmin + (zmax - zmin) * random.nextDouble());
														}else {
															safe = true;
														}
													}
												}else {
													// Without the water test each pass takes the highest
													// block and rerolls only when check rejects it; the
													// next outer pass tests the new column.
													teleportLocation = tpWorld.getHighestBlockAt((int) x, (int)z).getLocation();
													if(!check(teleportLocation)) {
														x = (xmin + (xmax - xmin) * random.nextDouble());
														z = (zmin + (zmax - zmin) * random.nextDouble());
														teleportLocation = tpWorld.getHighestBlockAt((int) x, (int)z).getLocation();	
													}else {
														safe = true;
													}
												}
											}
										}else {
											// Factions off: only the water test can cause rerolls,
											// and with it off the first random column is used as
											// is.
											if(waterdisabled) {
												while(!notWater) {
													teleportLocation = tpWorld.getHighestBlockAt((int) x, (int)z).getLocation();
													if(teleportLocation.getBlock().getType() == Material.STATIONARY_WATER) {
														x = (xmin + (xmax - xmin) * random.nextDouble());
														z = (zmin + (zmax - zmin) * random.nextDouble());
														teleportLocation = tpWorld.getHighestBlockAt((int) x, (int)z).getLocation();
													}else {
														notWater = true;
													}
												}
											}else {
												teleportLocation = tpWorld.getHighestBlockAt((int) x, (int)z).getLocation();
											}
										}
										message = getConfig().getString("teleported-message").replaceAll("%cords%", cordsformat.replaceAll("%x%", String.format("%.0f",x)).replaceAll("%y%", teleportLocation.getBlockY() + "").replaceAll("%z%", String.format("%.0f", z))).replaceAll("%blocksaway%", (int)teleportLocation.distance(originalLocation) + "");
										if(enabled) {
											message = message.replaceAll("%world%", world);
										}else {
											message = message.replaceAll("%world%", p.getWorld().getName());
										}
										if(enabled) {
											// The delayed path adds 2 above the highest block,
											// while the immediate path adds 1 above the scanned
											// block.
											p.teleport(new Location(p.getServer().getWorld(world), teleportLocation.getX(), teleportLocation.getY() + 2, teleportLocation.getZ()));
											p.sendMessage(format(message));
										}else if(worlds.contains(p.getWorld().getName())) {
											p.teleport(new Location(p.getWorld(), teleportLocation.getX(), teleportLocation.getY() + 2, teleportLocation.getZ()));
											p.sendMessage(format(message));
										}else {
											p.sendMessage(format(disabledWorld));
										}
										// The finished task's id is dropped. The cooldown is set
										// here even when the world was not allowed and no teleport
										// happened.
										task.remove(p);
										cooldown.put(p.getName(), cooldownint);
					        		}
								}, timer * 20);
								task.put(p, taskId);
							}
						}else {
							// The remaining seconds for this name go through time() to fill
							// %timeleft%.
							p.sendMessage(format(inCooldown.replaceAll("%timeleft%", time(cooldown.get(p.getName())))));
						}
					}else {
						p.sendMessage(format(noPermission));
					}
				}
			}
		}
	}
	
	/**
	 * Handles only the wild and wilderness labels. The subcommands info, reload, clear and list
	 * take exactly one argument; anything else starts a teleport. Always returns true, so Bukkit
	 * never prints the usage text.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (sender instanceof Player) {
			Player p = (Player)sender;
			final String noPermission = this.getConfig().getString("no-permission-message");
			if (p.hasPermission("wildtp.wild")) {
				if (label.equalsIgnoreCase("wild") || label.equalsIgnoreCase("wilderness")) {
					if ((args.length == 1) && (args[0].equalsIgnoreCase("info"))) {
						p.sendMessage(format("&bWild&aTP &7>> &6Made by &cExampleDev &6- Version &9" + this.getDescription().getVersion()));
					}else if ((args.length == 1) && (args[0].equalsIgnoreCase("reload"))) {
						String reloadmsg = this.getConfig().getString("reload-message");
						if(p.hasPermission("wildtp.reload")) {
							// Reloads the config file. The two cached fields are re-read by hand
							// because they were copied out of the config when the object was
							// built.
							this.getConfig().options().copyDefaults(true);
							saveDefaultConfig();
							reloadConfig();
							cooldownint = getConfig().getInt("teleport-cooldown");
							factionsEnabled = getConfig().getBoolean("factions");
							p.sendMessage(format(reloadmsg));
						}else {
							p.sendMessage(format(noPermission));
						}
					}else if((args.length == 1) && (args[0].equalsIgnoreCase("clear"))) {
						// Clearing every player's cooldown needs the same permission as reload.
						if(p.hasPermission("wildtp.reload")) {
							cooldown.clear();
							p.sendMessage(format("&bWild&2TP &7>> &aCleared Cooldowns"));
						}else {
							p.sendMessage(format(noPermission));
						}
					}else if((args.length == 1) && (args[0].equalsIgnoreCase("list"))) {
						// Prints the map's toString form, e.g. {name=42} for 42 seconds left.
						p.sendMessage(format("&bWild&2TP &7>> &aCooldown List: " + cooldown));
					}else {
						// Same reads as the sign path, minus the water flag, which the delayed
						// task below reads when it fires.
						final String cordsformat = this.getConfig().getString("cords-format"), disabledWorld = this.getConfig().getString("disabled-world"),
								worlds = this.getConfig().getString("command-worlds"), world = this.getConfig().getString("teleport-world"), 
								teleporting = this.getConfig().getString("teleporting"),
								inCooldown = this.getConfig().getString("player-in-cooldown");
						final boolean enabled = this.getConfig().getBoolean("enabled");
						final int timer = this.getConfig().getInt("teleport-delay"), xmin = this.getConfig().getInt("minimum-x"),
								xmax = this.getConfig().getInt("maximum-x"), zmin = this.getConfig().getInt("minimum-z"),
								zmax = this.getConfig().getInt("maximum-z");
						if(task.containsKey(p)) {
							Bukkit.getScheduler().cancelTask(task.get(p));
							task.remove(p);
						}
						// The immediate and delayed branches below follow the sign path step for
						// step, including the +1 and +2 height offsets.
						if(!cooldown.containsKey(p.getName())) {
							if(timer <= 0 || p.hasPermission("wildtp.bypass")) {
								Random random = new Random();
								double x = (xmin + (xmax - xmin) * random.nextDouble());
								double z = (zmin + (zmax - zmin) * random.nextDouble());
								Location originalLocation = p.getLocation(), teleportLocation = null;
								World tpWorld = enabled ? p.getServer().getWorld(world) : p.getWorld();
								int y = 150;
								boolean isOnLand = false;
								// Same downward scan from y 150; an all-air column ends with y 0.
								while (!isOnLand && y > 0) {
								    teleportLocation = new Location(tpWorld, x, y, z);
								    if (teleportLocation.getBlock().getType() != Material.AIR) {
								        isOnLand = true;
								    } else {
								        y--;
								    }
								}
								message = this.getConfig().getString("teleported-message").replaceAll("%cords%", cordsformat.replaceAll("%x%", String.format("%.0f",x)).replaceAll("%y%", y + "").replaceAll("%z%", String.format("%.0f", z))).replaceAll("%blocksaway%", (int)teleportLocation.distance(originalLocation) + "");
								if(enabled) {
									message = message.replaceAll("%world%", world);
								}else {
									message = message.replaceAll("%world%", p.getWorld().getName());
								}
								// Bypass holders and teleports refused for the world get no
								// cooldown on this immediate path.
								if(!p.hasPermission("wildtp.bypass") && (enabled || worlds.contains(p.getWorld().getName()))) {
									cooldown.put(p.getName(), cooldownint);
								}
								if(enabled) {
									p.teleport(new Location(p.getServer().getWorld(world), teleportLocation.getX(), teleportLocation.getY() + 1, teleportLocation.getZ()));
									p.sendMessage(format(message));
								}else if(worlds.contains(p.getWorld().getName())) {
									p.teleport(new Location(p.getWorld(), teleportLocation.getX(), teleportLocation.getY() + 1, teleportLocation.getZ()));
									p.sendMessage(format(message));
								}else {
									p.sendMessage(format(disabledWorld));
								}
							}else {
								p.sendMessage(format(teleporting));
								int taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
					        		public void run() {
					        			Random random = new Random();
										double x = (xmin + (xmax - xmin) * random.nextDouble());
										double z = (zmin + (zmax - zmin) * random.nextDouble());
										Location originalLocation = p.getLocation(), teleportLocation = null;
										World tpWorld = enabled ? p.getServer().getWorld(world) : p.getWorld();
										// Read when the task fires, so a reload during the delay
										// changes the water rule for this teleport.
										boolean waterdisabled = getConfig().getBoolean("no-teleport-in-water"), notWater = false, safe = false;
										if(factionsEnabled) {
											while(!safe) {
												if(waterdisabled) {
													while(!notWater) {
														teleportLocation = tpWorld.getHighestBlockAt((int) x, (int)z).getLocation();
														if(teleportLocation.getBlock().getType() == Material.STATIONARY_WATER) {
															x = (xmin + (xmax - xmin) * random.nextDouble());
															z = (zmin + (zmax - zmin) * random.nextDouble());
															teleportLocation = tpWorld.getHighestBlockAt((int) x, (int)z).getLocation();
														}else {
															notWater = true;
														}
														if(!check(teleportLocation)) {
															notWater = false;
															x = (xmin + (xmax - xmin) * random.nextDouble());
															z = (zmin + (zmax - zmin) * random.nextDouble());
														}else {
															safe = true;
														}
													}
												}else {
													teleportLocation = tpWorld.getHighestBlockAt((int) x, (int)z).getLocation();
													if(!check(teleportLocation)) {
														x = (xmin + (xmax - xmin) * random.nextDouble());
														z = (zmin + (zmax - zmin) * random.nextDouble());
														teleportLocation = tpWorld.getHighestBlockAt((int) x, (int)z).getLocation();	
													}else {
														safe = true;
													}
												}
											}
										}else {
											if(waterdisabled) {
												while(!notWater) {
													teleportLocation = tpWorld.getHighestBlockAt((int) x, (int)z).getLocation();
													if(teleportLocation.getBlock().getType() == Material.STATIONARY_WATER) {
														x = (xmin + (xmax - xmin) * random.nextDouble());
														z = (zmin + (zmax - zmin) * random.nextDouble());
														teleportLocation = tpWorld.getHighestBlockAt((int) x, (int)z).getLocation();
													}else {
														notWater = true;
													}
												}
											}else {
												teleportLocation = tpWorld.getHighestBlockAt((int) x, (int)z).getLocation();
											}
										}
										message = getConfig().getString("teleported-message").replaceAll("%cords%", cordsformat.replaceAll("%x%", String.format("%.0f",x)).replaceAll("%y%", teleportLocation.getBlockY() + "").replaceAll("%z%", String.format("%.0f", z))).replaceAll("%blocksaway%", (int)teleportLocation.distance(originalLocation) + "");
										if(enabled) {
											message = message.replaceAll("%world%", world);
										}else {
											message = message.replaceAll("%world%", p.getWorld().getName());
										}
										if(enabled) {
											p.teleport(new Location(p.getServer().getWorld(world), teleportLocation.getX(), teleportLocation.getY() + 2, teleportLocation.getZ()));
											p.sendMessage(format(message));
										}else if(worlds.contains(p.getWorld().getName())) {
											p.teleport(new Location(p.getWorld(), teleportLocation.getX(), teleportLocation.getY() + 2, teleportLocation.getZ()));
											p.sendMessage(format(message));
										}else {
											p.sendMessage(format(disabledWorld));
										}
										task.remove(p);
										cooldown.put(p.getName(), cooldownint);
										// Cooldowns are written to Storage.yml after each delayed
										// command teleport. An existing section is cleared and
										// saved, then rebuilt from the live map and saved again;
										// the first time, the section is just created.
										if(storageC.getConfigurationSection("Cooldowns") == null) {
											storageC.createSection("Cooldowns", cooldown);
										}else {
											storageC.set("Cooldowns", null);
											save();
											storageC.createSection("Cooldowns", cooldown);
										}
										save();
					        		}
								}, timer * 20);
								task.put(p, taskId);
							}
							// Puts the raw template back into the shared field right after
							// scheduling; the task fills in its own copy when it runs.
							message = this.getConfig().getString("teleported-message");
						}else {
							p.sendMessage(format(inCooldown.replaceAll("%timeleft%", time(cooldown.get(p.getName())))));
						}
					}
				}
			}else {
				p.sendMessage(format(noPermission));
			}
		}else {
			// Non-player senders such as the console get a line on standard output and nothing
			// else.
			System.out.println("[WildTP] You can only send commands from in-game!");
		}
		return true;
	}
}
