package midador.android.provider;

/**
 * Callback receiving a transaction's outcome, identified by its order id.
 */
public interface ITransactionResponse {
	public void Succeded(String orderId);
	public void Failed(String orderId);
}
