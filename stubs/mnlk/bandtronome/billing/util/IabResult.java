// Stand-in for the app store's billing service, which is not part of this build.
package mnlk.bandtronome.billing.util;

/**
 * Outcome of a billing operation: a store response code and a readable message. Code 0
 * (IabHelper.BILLING_RESPONSE_RESULT_OK) means success, every other code is a failure.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }

    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    public boolean isFailure() { return !isSuccess(); }

    /** The callers log results by string concatenation, so this names both message and code. */
    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
