// Stand-in for Vault's EconomyResponse: the outcome of a withdrawal or deposit.
package net.milkbowl.vault.economy;

public class EconomyResponse {

    public enum ResponseType {
        SUCCESS,
        FAILURE,
        NOT_IMPLEMENTED
    }

    /** Amount asked to be withdrawn or deposited. */
    public final double amount;
    /** Balance after the transaction (unchanged when it failed). */
    public final double balance;
    public final ResponseType type;
    /** Null on success. */
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
