package unnamed;

public final class ArticleInfo
{
  long timestamp;
  int unreadCount;
  int pageCount;
  int sizeBytes;
  int rank;
  String title;
  String url;
  boolean isRead;
  Object extra;
  int position;
}
