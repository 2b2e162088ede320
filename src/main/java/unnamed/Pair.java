package unnamed;

/**
 * Keeps two StoryRecord references together. The constructor accepts either one as null.
 */
public final class Pair
{
  public StoryRecord first;

  public StoryRecord second;

  public Pair(StoryRecord first, StoryRecord second)
  {
    this.first = first;
    this.second = second;
  }
}
