package midador.android.provider;

/**
 * Callback receiving a transaction's outcome, identified by its message id.
 */
public interface ITransactionResponse {
	public void Succeded(String messageID);
	public void Failed(String messageID);
}
