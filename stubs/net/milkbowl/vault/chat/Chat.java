// Stand-in for Vault's Chat (Vault API): the type alone, as WiiPay only holds a field of it.
package net.milkbowl.vault.chat;

public interface Chat {
}
