#!/bin/sh
# Build step of the default profile while the tree does not compile whole: copies into
# target/partial-src the files of src/main/java and stubs/ whose closure compiles (javac is run
# without a source path, and files with errors are dropped until none is left).
set -e
android_all=$1
t=target
out=$t/partial-src
work=$t/closure
rm -rf $out $work
mkdir -p $out $work/classes
cp=$android_all:$(ls $t/aar-jars/*.jar | grep -v monitor | tr '\n' ':')$(find ~/.m2/repository/org/slf4j/slf4j-api/2.0.20 ~/.m2/repository/com/android/support/support-annotations ~/.m2/repository/android/arch -name '*.jar' | tr '\n' ':')
find src/main/java stubs -name '*.java' 2>/dev/null | grep -vE '\.[0-9]+\.java$' | sort > $work/files
while :; do
  rm -rf $work/classes && mkdir -p $work/classes
  if javac -nowarn -source 8 -target 8 -Xlint:-options -encoding UTF-8 -Xmaxerrs 100000 -implicit:none \
      -cp "$cp" -d $work/classes @$work/files $(find $t/generated-sources/r -name '*.java') \
      > $work/log 2>&1; then break; fi
  grep -oE '^[^ :]+\.java:[0-9]+: error' $work/log | cut -d: -f1 | sort -u > $work/bad
  [ -s $work/bad ] || { cat $work/log; exit 1; }
  grep -vxFf $work/bad $work/files > $work/next || true
  mv $work/next $work/files
done
while read -r f; do
  case "$f" in src/main/java/*) d=${f#src/main/java/} ;; *) d=${f#stubs/} ;; esac
  mkdir -p "$out/$(dirname "$d")" && cp "$f" "$out/$d"
done < $work/files
echo "closure: $(wc -l < $work/files) files compile"
