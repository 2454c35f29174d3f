/**
 * Plain holder for a title, message, code, data object and index.
 */
final class Record {
   String title;
   String message;
   short code;
   Object data;
   int index;
}
