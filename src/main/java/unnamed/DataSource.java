package unnamed;

/**
 * What readHeader and readBody are handed; each format gives it its own type.
 */
public abstract class DataSource {
}
