// Stand-in for Bukkit's World (Bukkit API): the type alone, as the stand-in keeps no worlds.
package org.bukkit;

public interface World {
}
