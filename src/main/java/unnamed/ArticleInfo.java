/*
 * Plain record of package-visible fields, with no methods or behaviour.
 */
package unnamed;

public final class ArticleInfo
{
  long sequence;
  int id;
  int type;
  int index;
  int extra;
  String url;
  String title;
  boolean flag;
  Object data;
  int level;
}
