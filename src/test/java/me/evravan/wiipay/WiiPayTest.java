/*
 * Runs WiiPay end to end on the console server. Each test writes a config.yml, or none, into a
 * temporary folder and loads the plug-in there. It then lets players join and types commands as
 * the console or as a player. Finally it checks the saved file, economy balances, the count of
 * scheduled payday tasks and the messages each sender kept. The helpers share one server, console
 * and loaded plug-in, so start must run before the helpers that read the plug-in or its services.
 */
package me.evravan.wiipay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of WiiPay, loaded and enabled by the console server as a server does.
 */
class WiiPayTest {

	/**
	 * Matched with startsWith, so only the beginning of the usage text has to agree.
	 */
	private static final String USAGE = "/wiipay pay | interval <seconds>";
	private static final String DASHES = "-----------------------------------------";

	/**
	 * JUnit gives each test a fresh folder, so no config.yml carries over from one test to the
	 * next.
	 */
	@TempDir
	File folder;
	private final Server server = new Server();
	private final CommandSender console = new CommandSender("CONSOLE");
	private WiiPay wiiPay;

	/** Starts the server with this config.yml, or with none where it is null */
	private void start(String config) throws Exception {
		if (config != null) {
			// Files.writeString creates no folders, so plugins/WiiPay must exist before the file
			// is written.
			configFile().getParentFile().mkdirs();
			Files.writeString(configFile().toPath(), config);
		}
		// load returns once the tasks due at once have run, so any first payday has happened
		// before anyone joins.
		wiiPay = (WiiPay) server.load(folder);
	}

	@AfterEach
	void stop() {
		// Runs after every test, even a failed one, so the plug-in is disabled and the scheduler
		// thread is stopped.
		server.stop();
	}

	private File configFile() {
		return new File(folder, "plugins/WiiPay/config.yml");
	}

	/**
	 * Reads the file afresh, so only what the plug-in has saved to disk is seen.
	 */
	private FileConfiguration saved() throws Exception {
		return FileConfiguration.load(configFile());
	}

	private Permission permission() {
		return server.getServicesManager().load(Permission.class);
	}

	private double balance(String player) {
		return server.getServicesManager().load(Economy.class).getBalance(player);
	}

	private int paydayTasks() {
		return server.getScheduler().countTasks(wiiPay);
	}

	/** The messages without colour codes, with the locale's decimal comma as a point */
	private static List<String> plain(CommandSender sender) {
		// The pattern drops the section sign and its code character, so "§6Total" becomes "Total".
		// The comma swap lets "32,00" compare as "32.00" whatever the default locale.
		return sender.received.stream().map(message -> message.replaceAll("\u00a7.", "").replace(',', '.'))
				.collect(Collectors.toList());
	}

	/**
	 * Payday runs on the scheduler's own thread, so this polls every 10 ms and fails with "timed
	 * out" after 5000 ms.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(10);
		}
	}

	@Test
	void enableWritesDefaultConfigAndSchedulesPayday() throws Exception {
		start(null);

		FileConfiguration config = saved();
		assertEquals("blockworld.example", config.getString("servername", null));
		assertEquals("euro's", config.getString("currency", null));
		assertEquals(1200, config.getInt("interval", 0));
		assertEquals(0.0, config.getDouble("bonus-per-player", -1));
		assertTrue(config.getBoolean("show-payslip", false) && config.getBoolean("show-details", false));
		// Enabling schedules exactly one repeating task, and onDisable must cancel it, bringing
		// the count back to 0.
		assertEquals(1, paydayTasks());

		wiiPay.onDisable();
		assertEquals(0, paydayTasks());
	}

	@Test
	void noPaydayTaskForIntervalZero() throws Exception {
		start("interval: 0\n");
		assertEquals(0, paydayTasks());
	}

	@Test
	void scheduledPaydayRepeatsEveryInterval() throws Exception {
		start("interval: 1\nsalary: {player: {alice: 5}}\n");
		// alice joins only after load returned, so any payment she gets comes from a later run of
		// the task.
		server.join("alice");

		await(() -> balance("alice") >= 5);
		long first = System.currentTimeMillis();
		await(() -> balance("alice") >= 10);
		// The second payment of 5 must come more than 800 ms after the first; with 50 ms ticks, a
		// period of one tick would fail this.
		assertTrue(System.currentTimeMillis() - first > 800, "paid before the interval passed");
	}

	@Test
	void payCommandPaysGroupsOwnSalaryAndBonusWithPayslip() throws Exception {
		start("interval: 0\nbonus-per-player: 2\nsalary: {group: {builder: 25}, player: {alice: 3, bob: -10}}\n");
		permission().putInGroup("builder", "alice");
		Player alice = server.join("alice");
		server.join("bob");

		server.dispatch(console, "wiipay pay");

		// alice gets 25 for builder, plus 3 of her own, plus a bonus of 2 x 2 players online: 32.
		// bob gets -10 + 4 = -6 and no group pay.
		assertEquals(32.0, balance("alice"));
		assertEquals(-6.0, balance("bob"));
		List<String> payslip = plain(alice);
		// Only the fixed start of the greeting line is checked; the rest of that line may vary.
		assertTrue(payslip.get(0).startsWith("It's We Pay Day. "));
		assertEquals(List.of(DASHES, "blockworld.example payslip for alice", DASHES,
				"You get 25.0 euro's for being a builder", "You get 3.0 euro's for being a alice!",
				"You get 2 x 2.0 = 4.0 euro's Popularity bonus", "because there are 2 players online!", DASHES,
				"Total salary: 32.00 euro's  Tax Free", DASHES), payslip.subList(1, payslip.size()));
	}

	@Test
	void paydayReadsEditedConfigAndSendsNoPayslipWhenSwitchedOff() throws Exception {
		start("interval: 0\nshow-payslip: false\nsalary: {player: {alice: 3}}\n");
		Player alice = server.join("alice");
		server.dispatch(console, "wiipay pay");

		Files.writeString(configFile().toPath(), "interval: 0\nshow-payslip: false\nsalary: {player: {alice: 7}}\n");
		server.dispatch(console, "wiipay pay");

		// The second payday sees the edited 7, not the 3 read at start: 3 + 7 = 10.
		assertEquals(10.0, balance("alice"));
		assertEquals(List.of(), alice.received);
	}

	@Test
	void intervalIsSavedAndRescheduledZeroStopsAndAWordIsRefused() throws Exception {
		start("salary: {player: {alice: 5}}\n");
		server.join("alice");

		server.dispatch(console, "wiipay interval 1");
		assertEquals(1, saved().getInt("interval", 0));
		// Two payments of 5 must arrive within the 5 second wait under the new interval.
		await(() -> balance("alice") >= 10);

		server.dispatch(console, "wiipay interval 0");
		assertEquals(0, paydayTasks());
		assertTrue(console.received.get(console.received.size() - 1).startsWith(USAGE));

		server.dispatch(console, "wiipay interval soon");
		assertTrue(console.received.contains("interval must be in seconds.  soon is not a number;"));
		// The word is refused with a message, and the saved interval stays 1.
		assertEquals(1, saved().getInt("interval", 0));
	}

	@Test
	void setgroupSavesAnExistingGroupsSalary() throws Exception {
		start("interval: 0\n");
		permission().putInGroup("builder", "alice");

		server.dispatch(console, "wiipay setgroup builder 25");
		// setgroup saves only groups the permission provider lists; builder exists because
		// putInGroup created it.
		server.dispatch(console, "wiipay setgroup nosuchgroup 5");
		server.dispatch(console, "wiipay setgroup builder lots");

		assertEquals(25.0, saved().getDouble("salary.group.builder", 0));
		assertEquals(0.0, saved().getDouble("salary.group.nosuchgroup", 0));
		assertTrue(console.received.contains("The group nosuchgroup does not exist."));
		assertTrue(console.received.contains("pay amount must be a number.  lots is not a number;"));
	}

	@Test
	void setuserSavesAPlayersSalary() throws Exception {
		start("interval: 0\n");
		server.dispatch(console, "wiipay setuser bob -5");
		assertEquals(-5.0, saved().getDouble("salary.player.bob", 0));
	}

	@Test
	void showGivesTheSendersGroupsAndListOnlyGroupsWithASalary() throws Exception {
		start("interval: 0\nsalary: {group: {builder: 25, miner: 0}}\n");
		permission().putInGroup("builder", "alice");
		permission().putInGroup("miner", "bob");
		permission().grant("alice", "wiipay.admin");
		Player alice = server.join("alice");

		server.dispatch(alice, "wiipay show");
		server.dispatch(alice, "wiipay list");

		// The show line has no space after the name as it stands. list leaves out miner, whose
		// salary is 0.
		assertEquals(List.of("player aliceis in groups [builder]", "builder=25.0 "), plain(alice));
	}

	@Test
	void onlyAdminsPassAndAMissingOrUnknownSubcommandShowsTheUsage() throws Exception {
		start("interval: 0\n");
		permission().grant("bob", "wiipay.admin");
		permission().grant("carol", "wiipay.*");
		Player alice = server.join("alice");
		Player bob = server.join("bob");
		Player carol = server.join("carol");

		server.dispatch(alice, "wiipay show");
		server.dispatch(bob, "wiipay show");
		server.dispatch(carol, "wiipay show");
		server.dispatch(console, "wiipay");
		server.dispatch(console, "wiipay nonsense");

		assertEquals("You have no permission to set the wiipay settings.", alice.received.get(0));
		assertTrue(alice.received.get(1).startsWith(USAGE));
		assertEquals(List.of("player bobis in groups []"), bob.received);
		assertEquals(List.of("player carolis in groups []"), carol.received);
		// The console is refused nothing: a bare wiipay and an unknown word each give one usage
		// message.
		assertEquals(2, console.received.size());
		assertTrue(console.received.stream().allMatch(message -> message.startsWith(USAGE)));
	}
}
