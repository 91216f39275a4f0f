/*
 * DataSource subclass that adds nothing beyond a no-argument constructor.
 */
package unnamed;

public final class FlvDataSource extends DataSource {

  public FlvDataSource() {
    super();
  }
}
