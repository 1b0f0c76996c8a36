#!/bin/sh
# Writes the KJV text that BibleUtils reads from its assets (XMLBIBLE_ENG_KJV.xml) to standard
# output: bible/testament[@value]/book[@title]/chapter[@number]/verse[@number], made from
# Debian's bible-kjv and the book names of src/main/assets/Booklist1.xml (same order).
# Run by android-res.sh at every build; the result is not tracked.
set -e
cd "$(dirname "$0")"
command -v bible > /dev/null || { echo "kjv-xml.sh: Debian's bible-kjv is not installed" >&2; exit 1; }
bible -f "Gen1:1-Rev22:21" < /dev/null | awk '
FNR == NR { split($0, f, /[<>]/); if (f[4] == "name") { n++; name[n] = f[5]; testament[n] = f[9] } next }
{
  match($1, /[0-9]+:[0-9]+$/); book = substr($1, 1, RSTART - 1); split(substr($1, RSTART), cv, ":")
  if (book != last) {
    if (last != "") print "</chapter></book>"
    b++; last = book; chapter = ""
    if (testament[b] != t) {
      if (t != "") print "</testament>"
      t = testament[b]; print "<testament value=\"" (t == 1 ? "Old" : "New") " Testament\">"
    }
    print "<book title=\"" name[b] "\">"
  }
  if (cv[1] != chapter) { if (chapter != "") print "</chapter>"; chapter = cv[1]; print "<chapter number=\"" chapter "\">" }
  print "<verse number=\"" cv[2] "\">" substr($0, length($1) + 2) "</verse>"
}
BEGIN { print "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; print "<bible>" }
END { print "</chapter></book></testament>"; print "</bible>" }
' src/main/assets/Booklist1.xml -
