package unnamed;

/**
 * Keeps two Feed references together. The constructor accepts either one as null.
 */
public final class Pair
{
  public Feed first;

  public Feed second;

  public Pair(Feed first, Feed second)
  {
    this.first = first;
    this.second = second;
  }
}
