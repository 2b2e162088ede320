package unnamed;

/**
 * Plain field holder with no behaviour. Every field starts at zero, false or null.
 */
public final class Node
{
  int offset;
  int length;
  int rowCount;
  int columnCount;
  int flags;
  String label;
  Object payload;
}
