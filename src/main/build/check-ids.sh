#!/bin/sh
# Fails the build when aapt gave a shipped resource another id than the committed R.java files,
# or shipped a resource that they do not list.
# Usage: check-ids.sh GENERATED_R.java COMMITTED_R.java...
ids() {
  awk '/static final class/ { type = $5 }
       /static final int [A-Za-z0-9_]+ *=/ { sub(/.*static final int /, ""); sub(/;.*/, ""); gsub(/ /, ""); print type " " $0 }' "$1" | sort
}
generated=$1
shift
status=0
for committed in "$@"; do
  extra=$(ids "$generated" | comm -23 - "$(ids "$committed" > "$generated.ids"; echo "$generated.ids")")
  if [ -n "$extra" ]; then
    echo "Resource ids that differ from $committed (type name=aapt's id):"
    echo "$extra"
    status=1
  fi
done
exit $status
