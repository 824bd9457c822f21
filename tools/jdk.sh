# Sourced by tools/mvn and tools/start: points JAVA_HOME at a JDK of version 21 or later, which
# Robolectric needs for Android SDK 35.
for j in "${JAVA_HOME:-}" /usr/lib/jvm/*; do
  if [ -x "$j/bin/java" ] && [ "$("$j/bin/java" -XshowSettings:properties -version 2>&1 |
      sed -n 's/^ *java.specification.version = //p')" -ge 21 ]; then
    export JAVA_HOME=$j
    return 0
  fi
done
echo "no JDK 21 or later under /usr/lib/jvm" >&2
return 1
