/*
 * Runs the plug-in end to end: each test writes its config.yml or Storage.yml under a fresh
 * temporary folder, starts a server on it, types console lines through type, and reads back what
 * the plug-in printed. Output is caught by swapping System.out for a buffer in start, and
 * restoreOut puts the real stream back after each test. Time passes only through the tick count
 * given to type, 20 ticks to a second, so delays and cooldowns are checked to the tick.
 * assertLanded ties each teleport message to the player's real world, position and ground.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.massivecraft.massivecore.ps.PS;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Starts the stand-in server, loads the plug-in from target/classes as a server loads a jar, and plays it from the console. */
class WildTPTest {
	/**
	 * A new folder per test, so files written or saved by one test never reach another.
	 */
	@TempDir
	File dir;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * The real output, kept so restoreOut can put it back; without that, later tests would print
	 * into this test's buffer.
	 */
	private final PrintStream stdout = System.out;
	private Server server;

	@AfterEach
	void restoreOut() {
		System.setOut(stdout);
	}

	private File file(String name) {
		return new File(dir, "plugins/WildTP/" + name);
	}

	private void write(String name, String... lines) throws Exception {
		// Files go under plugins/WildTP, with the folders made first; written before start they
		// are there on enable, and a test that rewrites one later follows it with /wild reload.
		file(name).getParentFile().mkdirs();
		Files.write(file(name).toPath(), List.of(lines));
	}

	private void start(boolean factions) throws Exception {
		// Redirected before the server is built, so messages printed while enabling are caught
		// too; a second start in one test redirects again and replaces the server.
		System.setOut(new PrintStream(out, true));
		server = new Server(dir, factions);
		// The path is resolved from the working directory, so the plug-in must be compiled into
		// target/classes before the tests run.
		server.load(new File("target/classes"));
		server.enable();
	}

	/** Types the lines, lets the ticks pass, and returns what was printed meanwhile. */
	private String type(int ticks, String... lines) {
		// Clearing first makes the result hold only this call's output; every line is carried out
		// before any tick, so a message sent on typing shows even with zero ticks.
		out.reset();
		for (String line : lines) {
			server.console(line);
		}
		server.tick(ticks);
		return out.toString();
	}

	/** The teleported message names the world and where the player now stands: x and z, and the top block under him as y. */
	private Location assertLanded(String output, String world) {
		// The message gives whole numbers while the location holds doubles, hence the tolerance of
		// 1 on x and z below.
		Matcher m = Pattern.compile("Teleported to X: (-?\\d+) Y: (\\d+) Z: (-?\\d+) in (\\w+)").matcher(output);
		assertTrue(m.find(), output);
		Location at = server.player.getLocation();
		assertEquals(world, m.group(4));
		assertEquals(world, at.getWorld().getName());
		assertEquals(Integer.parseInt(m.group(1)), at.getX(), 1);
		assertEquals(Integer.parseInt(m.group(3)), at.getZ(), 1);
		int y = Integer.parseInt(m.group(2));
		// The reported y must be solid with air above it, and the player's own y must lie above y
		// and at most at y + 2.
		assertNotEquals(Material.AIR, at.getWorld().getBlockAt(at.getBlockX(), y, at.getBlockZ()).getType());
		assertEquals(Material.AIR, at.getWorld().getBlockAt(at.getBlockX(), y + 1, at.getBlockZ()).getType());
		assertTrue(at.getY() > y && at.getY() <= y + 2, output);
		return at;
	}

	@Test
	void enableWritesTheConfigRestoresCooldownsAndCountsThemDown() throws Exception {
		write("Storage.yml", "Cooldowns:", "  Steve: 30");
		start(false);
		assertTrue(file("config.yml").exists());
		// The countdown runs once per 20 ticks: this list prints 30 before its ticks pass, and the
		// next one, 20 ticks later, prints 29.
		assertTrue(type(20, "/wild list").contains("{Steve=30}"));
		assertTrue(type(0, "/wild list").contains("{Steve=29}"));
	}

	@Test
	void wildWithoutDelayLandsOnTheGroundInTheBounds() throws Exception {
		write("config.yml", "teleport-delay: 0", "minimum-x: 100", "maximum-x: 200", "minimum-z: -200", "maximum-z: -100");
		start(false);
		Location at = assertLanded(type(0, "/wild"), "world");
		assertTrue(at.getX() >= 100 && at.getX() <= 200 && at.getZ() >= -200 && at.getZ() <= -100);
		// No teleport-cooldown is written here, yet a second /wild straight after the first is
		// refused with 5 min, 0 sec left.
		assertTrue(type(0, "/wild").contains("again in 5 min, 0 sec."));
	}

	@Test
	void wildWithDelayLandsOffTheWaterAndSavesTheCooldown() throws Exception {
		// Bounds where water covers nearly nine columns in ten
		write("config.yml", "teleport-delay: 2", "teleport-cooldown: 50", "minimum-x: 45", "maximum-x: 105", "minimum-z: 10", "maximum-z: 90");
		start(false);
		Location before = server.player.getLocation();
		// With a delay of 2, 39 ticks pass with the player holding the very same Location object,
		// and the 40th tick lands him.
		assertTrue(type(39, "/wild").contains("Teleporting"));
		assertSame(before, server.player.getLocation());
		Location at = assertLanded(type(1), "world");
		assertEquals(Material.GRASS, at.getWorld().getHighestBlockAt(at.getBlockX(), at.getBlockZ()).getType());
		// The saved value is still the full 50 on the tick of landing, so the cooldown has reached
		// Storage.yml by then.
		assertEquals(50, YamlConfiguration.loadConfiguration(file("Storage.yml")).getInt("Cooldowns.Steve"));
	}

	@Test
	void movingCancelsThePendingTeleport() throws Exception {
		write("config.yml", "teleport-delay: 1");
		start(false);
		// The player starts at (0.5, 68, 0.5), ground 67 at the origin plus one, so this step of
		// about 0.7 blocks prints no cancel message.
		assertEquals("WildTP >> Teleporting, do not move...\n", type(0, "/wild", "move 1 68 1"));
		// The longer move cancels; after 40 ticks, past the one-second delay, the player still
		// stands where he walked to.
		assertTrue(type(40, "move 20 70 20").contains("Teleport canceled"));
		assertEquals(20, server.player.getLocation().getX());
	}

	@Test
	void cooldownAnswersTheTimeLeftUntilItRunsOut() throws Exception {
		write("config.yml", "teleport-delay: 1", "teleport-cooldown: 2");
		start(false);
		assertLanded(type(20, "/wild"), "world");
		// The cooldown of 2 starts at landing, so a /wild right after hears 2 sec; the 60 ticks
		// that follow are three seconds, enough for it to run out before the next /wild.
		assertTrue(type(60, "/wild").contains("You can use /wild again in 2 sec."));
		assertTrue(type(0, "/wild").contains("Teleporting"));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {"180122|2 day(s), 2 hour(s), 2 min, 2 sec", "7325|2 hour(s), 2 min, 5 sec", "125|2 min, 5 sec", "59|59 sec"})
	void timeLeftIsWrittenInDaysHoursMinutesAndSeconds(int seconds, String timeLeft) throws Exception {
		write("Storage.yml", "Cooldowns:", "  Steve: " + seconds);
		start(false);
		assertTrue(type(0, "/wild").contains("again in " + timeLeft + "."));
	}

	@Test
	void infoReloadClearAndList() throws Exception {
		write("Storage.yml", "Cooldowns:", "  Steve: 30");
		start(false);
		assertTrue(type(0, "/wild info").contains("Version 1.0"));
		assertTrue(type(0, "/wild reload").contains("You do not have permission."));
		// The refused clear prints only its refusal, since the list output follows on the very
		// next line and still holds Steve.
		assertTrue(type(0, "/wild clear", "/wild list").contains("permission.\nWildTP >> Cooldown List: {Steve=30}"));
		write("config.yml", "teleport-delay: 0");
		// The node is granted before reload is typed; the rewritten delay of 0 then lets the last
		// /wild land with no tick passing.
		assertTrue(type(0, "perm wildtp.reload", "/wild reload").contains("Config reloaded."));
		assertTrue(type(0, "/wild clear", "/wilderness list").contains("Cooldown List: {}"));
		assertLanded(type(0, "/wild"), "world");
	}

	@Test
	void signsTeleportAndEachTeleportReportsItsOwnPosition() throws Exception {
		write("config.yml", "teleport-delay: 1", "teleport-cooldown: 0");
		start(false);
		// A sign whose first line is not [Wild] prints nothing, even after a second.
		assertEquals("", type(40, "sign 3 70 3 [Other]", "click 3 70 3"));
		type(0, "sign 2 70 2 [Wild]");
		// Cooldown 0 lets /wild and the sign be used back to back; each landing is checked against
		// its own message, with 40 ticks for the one-second delay.
		for (String line : List.of("/wild", "click 2 70 2", "click 2 70 2")) {
			assertLanded(type(40, line), "world");
		}
		// With wildtp.bypass granted, the sign and then /wild land with no tick passing.
		assertLanded(type(0, "perm wildtp.bypass", "click 2 70 2"), "world");
		assertLanded(type(0, "/wild"), "world");
	}

	@Test
	void wildWorksOnlyInTheCommandWorldsUnlessItSendsToTheTeleportWorld() throws Exception {
		write("config.yml", "teleport-delay: 0");
		start(false);
		assertTrue(type(0, "tp world_nether 0 70 0", "/wild").contains("You cannot use /wild in this world."));
		assertEquals("world_nether", server.player.getWorld().getName());
		// With the teleport world set and reloaded, /wild typed in world_nether sends the player
		// to world.
		write("config.yml", "teleport-delay: 0", "enabled: true", "teleport-world: world");
		type(0, "perm wildtp.reload", "/wild reload");
		assertLanded(type(0, "/wild"), "world");
	}

	@Test
	void refusesPlayersWithoutPermissionAndTheConsole() throws Exception {
		start(false);
		// A leading minus revokes a node; with wildtp.wild revoked, both /wild and a [Wild] sign
		// are refused.
		assertTrue(type(0, "perm -wildtp.wild", "/wild").contains("You do not have permission."));
		assertTrue(type(0, "sign 2 70 2 [Wild]", "click 2 70 2").contains("You do not have permission."));
		assertTrue(type(0, "console /wild").contains("[WildTP] You can only send commands from in-game!"));
	}

	@Test
	void stopSavesTheCooldownsAndTheNextStartRestoresThem() throws Exception {
		write("config.yml", "teleport-delay: 1", "teleport-cooldown: 100");
		start(false);
		type(40, "/wild");
		// After the 40 ticks the cooldown of 100 stands at 99; stop disables the plug-in, which
		// prints and saves it, and the second start reads it back.
		assertTrue(type(0, "stop").contains("Saved: {Steve=99}"));
		assertEquals(99, YamlConfiguration.loadConfiguration(file("Storage.yml")).getInt("Cooldowns.Steve"));
		start(false);
		assertTrue(type(0, "/wild list").contains("{Steve=99}"));
	}

	/**
	 * The test runs in a separate thread, stopped after 20 seconds if a try never returns.
	 */
	@Test
	@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void factionsZonesLimitWhereTheTeleportLands() throws Exception {
		for (String water : List.of("false", "true")) {
			write("config.yml", "teleport-delay: 1", "factions: true", "wilderness: false", "safezone: true", "no-teleport-in-water: " + water,
					"minimum-x: 0", "maximum-x: 40", "minimum-z: 0", "maximum-z: 15");
			start(true);
			// The player stands in chunk (0, 0), which becomes the safezone; the bounds x 0..40, z
			// 0..15 span chunks 0 to 2 along x and only 0 along z, and no other chunk is claimed.
			type(0, "claim safezone", "perm wildtp.reload");
			for (int i = 0; i < 10; i++) {
				// wildtp.reload lets /wild clear reset the cooldown before each of the ten tries,
				// and every landing must fall in the safezone chunk.
				assertLanded(type(20, "/wild clear", "/wild"), "world");
				assertEquals(new PS("world", 0, 0), PS.valueOf(server.player.getLocation()));
			}
		}
	}
}
