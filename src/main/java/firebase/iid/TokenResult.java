/*
 * Immutable pair of an instance id and its token, handed to fetch callers.
 */
package firebase.iid;

/** The answer of a token fetch: the instance id and its token. */
public class TokenResult {
    public final String id;
    public final String token;

    public TokenResult(String id, String token) {
        this.id = id;
        this.token = token;
    }
}
