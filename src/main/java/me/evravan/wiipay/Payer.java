package me.evravan.wiipay;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Runnable that pays every online player once per run. It is scheduled as a repeating async task
 * and is also invoked directly by the pay command.
 */
final class Payer implements Runnable {

	private Economy economy;
	private Server server;
	private Logger logger;
	private Permission permission;
	private FileConfiguration config;
	private WiiPay wiiPay;
	private boolean showPayslip;
	private boolean showDetails;
	
	private NumberFormat moneyFormat;
	private static final String PAY_SUCCES_PLAYER_MESSAGE = "It's We Pay Day.";
	
	
	public Payer(WiiPay wiiPay) {
		
		this.wiiPay = wiiPay;
		economy = WiiPay.getEconomy();
		server = wiiPay.getServer();
		logger = wiiPay.getLogger();
		permission = wiiPay.getPermission();
		config = wiiPay.getConfig();
		
		showPayslip = config.getBoolean("show-payslip", true );
		// Details are only shown inside a payslip, so show-details is ignored when show-payslip is
		// false.
		showDetails = showPayslip && config.getBoolean("show-details",true );
		
		setMoneyFormat ();
	}

	/**
	 * To start this class in a separate thread
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		payAllOnlinePlayers();
	}
	
	/**
	 * Synchronize payment to multiple self-repeating tasks and to the commands that edit the config,
	 * all of which lock the plugin
	 */
	public void payAllOnlinePlayers() {
		synchronized (wiiPay) {
		
			logger.info ("starting to pay players.");
			Player[] onlinePlayers = server.getOnlinePlayers();
		
			// The config is re-read on every payday, so salary edits take effect without a restart.
			// The online-player list was captured before this reload.
			wiiPay.reloadConfig();
			config = wiiPay.getConfig();
		
			int count=0;
			for (Player player : onlinePlayers) {
				payPlayer (player);
				count++;
			}
		
			logger.info("processed payment of "+count+" players");
		}
	}

	/**
	 * Pays one player on the server the appropriate salary (positive or negative)
	 * 
	 * @param player
	 *            the player to pay
	 */
	private void payPlayer(Player player) {

		String playerName = player.getName();
		// The payslip is sent to the player before any money moves.
		double salary = calculateAndPrintPlayerSalary(player);
		
		
		// A negative total is withdrawn as its absolute value, so -25.0 withdraws 25.0. A total of
		// exactly 0 goes through deposit.
		if (salary >= 0){
			economy.depositPlayer(playerName, salary);
		} else {
			economy.withdrawPlayer(playerName, salary*-1);
		}
			
		logger.info ("paid player "+playerName+" "+salary);
	}

	
	///////////////////////////////////////////////////////////////////////////
	// Payday Procedures
	///////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Take the players permissions and other info and calculate and print their salary
	 * 
	 * @return total amount to pay player
	 * @param player
	 */
	private double calculateAndPrintPlayerSalary(Player player) {
		
		
		String playerName = player.getName();
		logger.info ("calculatePlayerSalary is calculating salary for "+playerName);
		
		double salary = 0.0;
		
		if (showPayslip) {
			player.sendMessage (ChatColor.GOLD+PAY_SUCCES_PLAYER_MESSAGE+" "+ChatColor.DARK_GREEN+getDisplayDate());
			player.sendMessage (ChatColor.YELLOW+"-----------------------------------------");
			player.sendMessage (ChatColor.GREEN+wiiPay.getServerName()+ChatColor.GRAY+" payslip for "+ChatColor.GREEN+playerName);
			player.sendMessage (ChatColor.YELLOW+"-----------------------------------------");
		}

		// The total is group salaries plus the private salary plus the online bonus, in that
		// order, which is also the payslip line order.
		salary = printGroupsSalary(player);
		salary += printPrivateSalary(player);
		salary += printPlayersOnlineBonus(player);
		
		if (showPayslip) {
			player.sendMessage (ChatColor.YELLOW+"-----------------------------------------");
			
			player.sendMessage (ChatColor.GOLD+"Total salary: "+(salary>0 ? ChatColor.GREEN : ChatColor.RED)+moneyFormat.format(salary)+ChatColor.GOLD+" "+wiiPay.getCurrency()+" "+ChatColor.GREEN+" Tax Free");
			player.sendMessage (ChatColor.YELLOW+"-----------------------------------------");
		}
		return salary;
	}

	/**
	 * Print out the groups player is in and their amount
	 * 
	 * @param player
	 *            the player to give the group salaries to
	 * @return total salary of all groups
	 */
	private double printGroupsSalary(Player player) {
		
		String playerName = player.getName();
		String[] groups = getGroups(playerName);
			
		double totalGroupSalary = 0;
		for (String groupName : groups) {
			totalGroupSalary += calculateGroupSalary (player, groupName);
		}
		
		return totalGroupSalary;
	}
	
	/**
	 * Print out the salary of the group to the player
	 * 
	 * @param player
	 * @param groupName
	 * @return total group salary
	 */
	private double calculateGroupSalary (Player player, String groupName) {
		
		double groupSalary = getGroupSalary (groupName);
		
		if (showDetails && groupSalary != 0){
		player.sendMessage (paymentMessagePrefix (groupSalary, true)+ChatColor.GOLD+" "+wiiPay.getCurrency()+" "
				+ChatColor.GOLD+"for being a "+ChatColor.GREEN+groupName);	
		}
		
		return groupSalary;
	}

	private String paymentMessagePrefix (double salary, boolean showAmount){
		String messagePrefix = ChatColor.GOLD+"You ";
		// Callers only pass non-zero amounts, so zero never reaches the "pay" wording. Negative
		// amounts are shown as positive after "pay".
		if (salary > 0) {
			messagePrefix += "get "+ChatColor.GREEN+(showAmount ? salary : "");
		} else {
			messagePrefix += "pay "+ChatColor.RED+(showAmount ? salary*-1 : "");
		}
		
		return messagePrefix;
	}
	
	/**
	 * Get the private salary of the player
	 * 
	 * @param player
	 * @return private salary of amount
	 */
	private double printPrivateSalary(Player player) {
		
		String playerName = player.getName();
		
		double privateSalary = getPrivateSalary(playerName);
		
		if (showDetails && privateSalary != 0){
		player.sendMessage (paymentMessagePrefix (privateSalary,true)+ChatColor.GOLD+" "+wiiPay.getCurrency()+" "
				+ChatColor.GOLD+"for being a "+ChatColor.GREEN+playerName+"!");
		}
		
		return privateSalary;
	}


	/**
	 * Calculate the population bonus: more players online = more money,
	 * a fixed bonus for each player on the server
	 * 
	 * @param player
	 * @return population bonus
	 */
	private double printPlayersOnlineBonus(Player player) {
		
		// Counted per player at the moment of payment, including the recipient. For example, 5
		// players × 2.0 gives 10.0.
		int onlinePlayers = wiiPay.getServer().getOnlinePlayers().length;
		double playersOnlineBonus = onlinePlayers * wiiPay.getBonusPerOnlinePlayer();
		
		if (showDetails && playersOnlineBonus != 0){
			player.sendMessage (paymentMessagePrefix(playersOnlineBonus,false)+onlinePlayers+" x "+wiiPay.getBonusPerOnlinePlayer()
					+ " = "+playersOnlineBonus+ChatColor.GOLD+" "+wiiPay.getCurrency()+" Popularity bonus");
			player.sendMessage (ChatColor.GOLD+"because there are "+ChatColor.GREEN+onlinePlayers+ChatColor.GOLD
					+" players online!");
		}
	
		return playersOnlineBonus;
	}
	
	/**
	 * Print the Bonus for not dying in set minutes
	 * @param player
	 * @return survival bonus
	 */
	private double printPlayerSurvivalBonus(Player player) {
		
		// Integer division runs before the conversion to double, so partial minutes are dropped.
		// At 20 ticks per second, 7250 ticks is 362 seconds, which becomes 6 minutes.
		double minutesSurvived = (player.getTicksLived() /WiiPay.SERVER_TICKS_PER_SECOND) /60;
		double bonusPerMinuteSurvived = 10.0;
		
		double survivalBonus = minutesSurvived * bonusPerMinuteSurvived;
		
		if (showDetails && survivalBonus != 0){
			player.sendMessage (ChatColor.GOLD+"You get "+ChatColor.GREEN+minutesSurvived+" x "+
					bonusPerMinuteSurvived+" = "+survivalBonus+ChatColor.GOLD+" "+wiiPay.getCurrency()+" Survival Bonus");
			player.sendMessage (ChatColor.GOLD+"Because you have been online and did not die for "
					+ChatColor.GREEN+getFormattedTimeSurvived(minutesSurvived)+ChatColor.GOLD+" seconds!");
		}
		
		return survivalBonus;
	}

	/**
	 * Return a formatted String for the minutes survived
	 * @param minutesSurvived
	 * @return hours and minutes survived
	 */
	private String getFormattedTimeSurvived(double minutesSurvived) {
		// The cast applies to minutesSurvived before / and %, so 125 minutes gives "2h 5m".
		int hours = (int) minutesSurvived / 60;
		int minutes = (int) minutesSurvived % 60;
		
		return hours+"h "+minutes+"m";
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Retrieval of amounts
	///////////////////////////////////////////////////////////////////////////

	
	/**
	 * Read the amount corresponding to player group from the config
	 * 
	 * @param group
	 * @return amount/salary that belongs to the group
	 */
	private double getGroupSalary(String group) {
		logger.info ("getGroupSalary is calculating salary for "+group+":");
		// The key looks like "salary.group.<group>". A missing key yields ZERO_SALARY.
		return config.getDouble(WiiPay.CONF_TAG_SALARY+WiiPay.CONF_TAG_GROUP+group, WiiPay.ZERO_SALARY);
	}

	private double getPrivateSalary(String name) {
		logger.info ("getPrivateSalary is calculating salary for "+name+":");
		// The key looks like "salary.player.<name>" and is looked up by exact name.
		return config.getDouble(WiiPay.CONF_TAG_SALARY+WiiPay.CONF_TAG_PLAYER+name,WiiPay.ZERO_SALARY);
	}

	/**
	 * Build the display date from the current time
	 * 
	 * @return date
	 */
	private String getDisplayDate() {

		// The names of the months
		String[] monthNames = { "January", "February", "March", "April",
				"May", "June", "July", "August", "September", "October",
				"November", "December" };

		Calendar calendar = Calendar.getInstance();

		// Calendar.MONTH is zero-based, which matches indexing into the month-name array.
		return monthNames[calendar.get(Calendar.MONTH)] + " "
				+ calendar.get(Calendar.DAY_OF_MONTH) + " "
				+ calendar.get(Calendar.YEAR) + " "
				+ calendar.get(Calendar.HOUR_OF_DAY) + ":"
				+ calendar.get(Calendar.MINUTE);

	}


	/**
	 * Find all groups a player belongs to
	 * 
	 * @param name
	 * @return groups of the player
	 */
	private String[] getGroups(String name) {
	
		String[] groups = {};
		
	    try {
	    	// The cast selects the String-world overload, because a bare null would be ambiguous
	    	// between overloads. If the provider throws a NullPointerException, it is logged, the
	    	// empty array is kept and the player earns no group salary.
	    	groups = permission.getPlayerGroups((String) null, name);
	    } catch (NullPointerException e) {
	    	logger.warning("could not get the groups of player "+name+": "+e);
	    }
	    
	    return groups;
	
	}

	/**
	 * sets the formatter for the amounts
	 */
	private void setMoneyFormat() {
		// Uses the default locale, so 1234.5 prints as "1234.50" with the locale's decimal
		// separator and no grouping.
		moneyFormat = NumberFormat.getInstance();
        moneyFormat.setMaximumFractionDigits(2);
        moneyFormat.setMinimumFractionDigits(2);
        moneyFormat.setGroupingUsed(false);
	}

}
