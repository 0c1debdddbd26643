/*
 * Runs a payday loop for a Bukkit server. On enable it gets the permission and economy providers
 * from VaultPlumber, caches config values in fields and schedules a Payer as an async repeating
 * task. The /wiipay command dispatches to handlers that edit and save the config, restart the
 * schedule, report groups or pay at once. Payer.payAllOnlinePlayers locks this plugin instance, as
 * do the synchronized handlers, so a payment run and a config edit cannot interleave. The
 * overridden reloadConfig refreshes the cached fields each time Payer reloads before paying.
 */
package me.evravan.wiipay;

import java.util.Arrays;
import java.util.logging.Logger;

import me.evravan.common.VaultPlumber;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WiiPay extends JavaPlugin {
	
	/**
	 * These keys are joined into config paths; for example "salary." + "group." + "admin" gives
	 * "salary.group.admin", which Payer reads for group salaries.
	 */
	public final static String CONF_TAG_SALARY = "salary.";
	public final static String CONF_TAG_GROUP = "group.";
	public final static String CONF_TAG_PLAYER = "player.";
	public final static String CONF_TAG_SERVERNAME = "servername";
	public final static String DEFAULT_SERVERNAME = "blockworld.example";
	private final static String CONF_TAG_INTERVAL = "interval";
	public final static double PAY_AMOUNT = 101.0; 
	/**
	 * Converts the interval in seconds to scheduler ticks; the default of 1200 seconds becomes
	 * 24000 ticks.
	 */
	public final static int SERVER_TICKS_PER_SECOND = 20;
	/**
	 * A delay of zero ticks makes the first payment run as soon as the task is scheduled.
	 */
	private final static int PAY_DELAY = 0;
	private final static int DEFAULT_INTERVAL = 1200;
	
	public final static double ZERO_SALARY = 0;
	
	private static final String DEFAULT_CURRENCY = ("euro's");
	private static final String CONF_TAG_CURRENCY = "currency";
    /**
     * These are static so Payer can reach the economy through the static getEconomy without
     * holding a provider itself.
     */
    private static Permission permission = null;
    private static Economy economy = null;
    private static Chat chat = null;
    Logger logger = Logger.getLogger("WiiPay");
    private int payInterval;
	private String serverName;
	private String currency;
	private double bonusPerOnlinePlayer;
    public final static double DEFAULT_BONUS_PER_PLAYER = 0.0;
    public final static String CONF_TAG_BONUS_PER_PLAYER = "bonus-per-player";
    
    
	public void onEnable() {
		 logger.info("Enabling Wiipay.");
		 
		 // Both providers must be set before startPayer, because the Payer constructor copies them
		 // into its own fields.
		 permission = VaultPlumber.setupPermissions (this);
		 economy = VaultPlumber.setupEconomy(this);
		 
		 // The config must be read before startPayer, which decides from payInterval whether to
		 // schedule at all.
		 reloadConfig();
		 
		 startPayer();
	}
	
	/**
	 * Reload/read the config file and store the changeable parameters
	 * @see org.bukkit.plugin.java.JavaPlugin#reloadConfig()
	 */
	@Override
	public void reloadConfig() {
		// The parent reloads the file from disk, then saveDefaultConfig writes the bundled default
		// config only if no file exists yet.
		super.reloadConfig();
		saveDefaultConfig ();
		FileConfiguration config = getConfig();
		
		// Each getter falls back to its default when the key is absent, so a missing or partial
		// config still gives usable values.
		payInterval = config.getInt (CONF_TAG_INTERVAL, DEFAULT_INTERVAL);
		serverName = config.getString(CONF_TAG_SERVERNAME, DEFAULT_SERVERNAME);
		currency = config.getString(CONF_TAG_CURRENCY, DEFAULT_CURRENCY);
		bonusPerOnlinePlayer = config.getDouble(CONF_TAG_BONUS_PER_PLAYER, DEFAULT_BONUS_PER_PLAYER);
	}
	 
	public void onDisable() {
		// Cancels every task this plugin scheduled, including any repeating Payer.
		stopPayer();
		 
		logger.info("Disabling Wiipay.");
	}
	 
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel,String[] args) {
    	
    // With no subcommand it returns false, so Bukkit shows the command's usage text.
    if (cmd.getName().equalsIgnoreCase("wiipay") && args.length >= 1) {
         
    	// check permission for modifying settings
    	if (sender instanceof Player && !permission.playerHas((Player) sender, "wiipay.admin") 
    									&& !permission.playerHas((Player) sender, "wiipay.*")) {
    		sender.sendMessage("You have no permission to set the wiipay settings.");
    		return false;
    		}
    	
        // Subcommand names are matched case-sensitively, so "Pay" falls through to the final
        // false.
        if ("pay".equals(args[0]) ) {
        	return handlePay();
        } 
        
        if ("interval".equals(args[0])) {
        	return handleSetInterval(args, sender);
        }

        if ("setgroup".equals(args[0])) {
        return handleSetGroupSalary(args, sender);
        }
        
        if ("setuser".equals(args[0])) {
        	return handleSetPlayerSalary(args, sender);
        }
        
        if ("show".equals(args[0])) {
        	return handleShowGroups (sender);
        }
        
        if ("list".equals(args[0])) {
        	return handleListGroups (sender);
        }
        
        return false;
        }
        return false;
    	
    }

    public Permission getPermission() {
		return permission;
	}

	public static Economy getEconomy() {
		return economy;
	}
	
	public static Chat getChat (){
		return chat;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public double getBonusPerOnlinePlayer() {
		return bonusPerOnlinePlayer;
	}

	public void setBonusPerOnlinePlayer(double bonusPerOnlinePlayer) {
		this.bonusPerOnlinePlayer = bonusPerOnlinePlayer;
	}

	public Logger getLogger() {
		return logger;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Scheduler Operations
	///////////////////////////////////////////////////////////////////////////
	

	/**
	 * Schedules an async repeating task to pay all users regularly
	 */
	private synchronized void startPayer() {
		
		// An interval of zero or less schedules nothing, which leaves automatic payment off.
		if (payInterval > 0) {
			// Register the scheduler
		getServer().getScheduler()
		.scheduleAsyncRepeatingTask(this, new Payer(this), PAY_DELAY, (payInterval * SERVER_TICKS_PER_SECOND));
		}
	}
	
	/**
	 * Stop the schedular
	 */
	private synchronized void stopPayer() {
		// Cancels all of this plugin's tasks, not only the Payer.
		getServer().getScheduler().cancelTasks(this);
	}

	/**
	 * Stop the schedular and start again
	 */
	private synchronized void restartPayer() {
		// Stopping first keeps only one repeating Payer running after the restart.
		stopPayer();
		startPayer();
	}
	///////////////////////////////////////////////////////////////////////////
	// Command Handlers
	///////////////////////////////////////////////////////////////////////////
	

	/**
	 * set the interval for paying people
	 * 
	 * @param args
	 * @param sender
	 * @return success
	 */
	private synchronized boolean handleSetInterval(String[] args, CommandSender sender) {
		
		if (args.length < 2 || args[1] == null){
			sender.sendMessage("the right syntax is /wiipay setinterval <pay interval in seconds>");
			return false;
		}
		
		try {
			// The parsed value goes into the field at once; a rejected value below 1 is never
			// saved, so a later reload restores the interval held in the config file.
			payInterval = Integer.parseInt(args[1]);
		} catch (NumberFormatException e) {
			sender.sendMessage("interval must be in seconds.  "+args[1]+" is not a number;");
			return false;
		}
		
		// For example "0" or "-5" stops all payment and returns false.
		if (payInterval < 1) {
			sender.sendMessage("Interval of 0 and lower disables wiipay. Disabling wiipay.");
			stopPayer();
			return false;
		}

			// The interval is saved before the restart, so the new period survives a later reload.
			getConfig().set(CONF_TAG_INTERVAL, payInterval);
			saveConfig();
			restartPayer();
			sender.sendMessage("Payment interval set to "+payInterval+"seconds.");
			return true;
	}

	/**
	 * Show groups senders is in
	 * 
	 * @param sender
	 * @return succes
	 */
	private boolean handleShowGroups(CommandSender sender) {
	    // A null held in a World-typed variable selects the World overload of getPlayerGroups.
	    World world = null;
        sender.sendMessage("player "+sender.getName()+"is in groups "+ Arrays.asList(permission.getPlayerGroups (world, sender.getName())).toString() );
        return true;
	}

	/**
	 * list all groups of salaries
	 * @return success
	 */
	private boolean handleListGroups(CommandSender sender) {
		// Lists only groups with a non-zero configured salary; if none has one, an empty message
		// is sent.
		String[] groups = permission.getGroups();
		
		StringBuilder result = new StringBuilder();
		for (String group : groups) {
			double salary = getConfig().getDouble (CONF_TAG_SALARY+CONF_TAG_GROUP+group, ZERO_SALARY);
			if (salary!= ZERO_SALARY){
				result.append(ChatColor.GOLD + group+"="+ChatColor.GREEN+salary+" ");
			}
		}
		
		sender.sendMessage (result.toString());
		return true;
	}

	/**
	 * Pay all players online now
	 * @return success
	 */
	private boolean handlePay() {
		
		(new Payer(this)).payAllOnlinePlayers ();
		// Payment runs on the command's thread and waits for the plugin lock if a scheduled run is
		// in progress.
		return true;
		
	}
	
	/**
	 * set a group salary in config
	 * 
	 * @param args
	 * @param sender
	 * @return success
	 */
	private synchronized boolean handleSetGroupSalary(String[] args, CommandSender sender) {
	
		double salary = ZERO_SALARY;
		if (args.length < 3 || args[1] == null || args[2] == null){
			sender.sendMessage("the right syntax is /wiipay setgroup <groupname> <amount>");
			return false;
		}
		
		// get only existing groups
		if (!Arrays.asList(permission.getGroups()).contains(args[1])){
			sender.sendMessage("The group "+args[1]+" does not exist.");
			return false;
		}
		
		try {
			// A negative amount such as "-50" is accepted, and Payer then withdraws that amount
			// instead of depositing it.
			salary = Double.parseDouble(args[2]);
		} catch (NumberFormatException e) {
			sender.sendMessage("pay amount must be a number.  "+args[2]+" is not a number;");
			return false;
		}
	
		getConfig().set (CONF_TAG_SALARY+CONF_TAG_GROUP+args[1], salary);
		saveConfig();
		sender.sendMessage("Salary for group "+args[1]+ " set to "+salary );
		return true;
	
	}
	
	
	
	/**
	 * set a salary for a player in the config
	 * 
	 * @param args
	 * @param sender
	 * @return success
	 */
	private synchronized boolean handleSetPlayerSalary(String[] args, CommandSender sender) {
		
		double salary = ZERO_SALARY;
		
		if (args.length < 3 || args[1] == null || args[2] == null){
			sender.sendMessage("the right syntax is /wiipay setplayer <playername> <amount>");
			return false;
		}
		// should exist anyway, proceed anyway
		if (args[1].trim().isEmpty()) sender.sendMessage ("A valid playername must be given.");
		
		try {
			salary = Double.parseDouble(args[2]);
		} catch (NumberFormatException e) {
			sender.sendMessage("pay amount must be a number.  "+args[2]+" is not a number;");
			return false;
		}
		
			// Stored under salary.player.<name>, which Payer looks up with the player's exact name
			// at payday.
			getConfig().set (CONF_TAG_SALARY+CONF_TAG_PLAYER+args[1], salary);
			saveConfig();
			sender.sendMessage("Salary for player "+args[1]+ " set to "+salary );
			return true;
		
	}

	
}
