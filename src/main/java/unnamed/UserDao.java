package unnamed;

/**
 * Access to the user table; no query is needed yet.
 */
public interface UserDao {
}
