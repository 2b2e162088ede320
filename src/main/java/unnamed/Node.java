/*
 * Holds package-visible fields only, with no constructor logic or methods.
 */
package unnamed;

public final class Node
{
  int target;
  int type;
  int key;
  int id;
  int value;
  String text;
  Object payload;
}
