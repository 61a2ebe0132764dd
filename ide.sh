#!/usr/bin/env bash
# Builds the plug-in and the CDT stand-in (stubs/), assembles an Eclipse IDE of them and of the
# Eclipse platform that Maven Central serves, and starts it:
#   ./ide.sh [WORKSPACE]   starts the IDE on WORKSPACE (default: workspace/)
#   ./ide.sh -test         runs the tests inside the IDE on a new workspace; exits 1 when one fails
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD ide=$PWD/target/ide
plugins=$ide/plugins
modules=stubs,plugin
[ "${1-}" = -test ] && modules+=,tests
rm -rf "$ide"
mkdir -p "$plugins" "$ide/configuration" "$ide/batik"
mvn -B -q package dependency:copy-dependencies -pl "$modules" -DincludeScope=runtime -DoutputDirectory="$plugins"
for module in ${modules//,/ }; do
	cp "$module"/target/*.jar "$plugins"
done

# org.eclipse.e4.ui.css.core requires a bundle org.apache.batik.css and imports the SAC API at
# 1.3.0: one bundle of that name holds Batik's CSS parser and what it needs.
cd "$ide/batik"
for jar in batik-css batik-util batik-i18n batik-constants batik-shared-resources xml-apis-ext xmlgraphics-commons; do
	unzip -qo "$plugins/$jar"-[0-9]*.jar
	rm "$plugins/$jar"-[0-9]*.jar
done
rm -r META-INF
{
	printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.17.0\n'
	printf 'DynamicImport-Package: *\nExport-Package: \n'
	find . -name '*.class' -printf '%h\n' | sort -u | sed 's|^\./||; s|/|.|g' |
		awk '{ printf " %s%s;version=\"%s\"\n", (NR > 1 ? "," : ""), $0, ($0 ~ /^org\.w3c\.css\.sac/ ? "1.3.0" : "1.17.0") }'
} > ../batik.mf
jar cfm "$plugins/org.apache.batik.css.jar" ../batik.mf .
# commons-jxpath imports javax.servlet and other packages that the IDE does not hold.
printf 'Import-Package: org.w3c.dom\nDynamicImport-Package: *\n' > ../jxpath.mf
jar ufm "$plugins"/commons-jxpath-*.jar ../jxpath.mf 2> /dev/null

bundles=
cd "$plugins"
for jar in *.jar; do
	name=$(unzip -p "$jar" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
	case $name in
		'' | org.eclipse.osgi | org.eclipse.equinox.launcher) continue ;;
		org.eclipse.equinox.common | org.apache.felix.scr | org.eclipse.equinox.event) start=@2:start ;;
		org.eclipse.core.runtime) start=@start ;;
		*) start= ;;
	esac
	bundles+="${bundles:+,}reference:file:$plugins/$jar$start"
done
cat > "$ide/configuration/config.ini" << EOF
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.pluginCustomization=$ide/plugin_customization.ini
EOF
# Projects are built on request (Project > Build Project), as C/C++ projects usually are.
echo 'org.eclipse.core.resources/description.autobuilding=false' > "$ide/plugin_customization.ini"

# The launcher ends the process when the IDE ends.
java=(java -Dosgi.framework="file:$(echo "$plugins"/org.eclipse.osgi-[0-9]*.jar)")
[ "${1-}" = -test ] && java+=(-Dexample.dir="$root/example" -Duser.language=en -Duser.country=US)
java+=(-jar "$(echo "$plugins"/org.eclipse.equinox.launcher-[0-9]*.jar)" -configuration "$ide/configuration" -consoleLog)
if [ "${1-}" = -test ]; then
	exec timeout 600 "${java[@]}" -data "$ide/test-workspace"
fi
exec "${java[@]}" -data "${1:-$root/workspace}"
