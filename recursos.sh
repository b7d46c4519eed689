#!/usr/bin/env bash
# Monta os recursos do app com o aapt do Debian (fase generate-sources do pom.xml):
# desempacota as classes de cada AAR em target/classes, junta os recursos do app com os das AARs,
# gera o R.java das AARs e o .ap_ que o Robolectric lê (com/android/tools/test_config.properties).
set -euo pipefail
alvo="$1"
raiz="$(cd "$(dirname "$0")" && pwd)"
quadro=/usr/share/android-framework-res/framework-res.apk
gerado="$alvo/generated-sources/aapt"
rm -rf "$alvo/aar-res" "$gerado"
mkdir -p "$alvo/aar-res" "$gerado" "$alvo/classes/com/android/tools"

fontes=()
pacotes=()
for aar in "$alvo"/aars/*.aar; do
  d="$alvo/aar-res/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$alvo/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # O aapt v1 não aceita <id name="x"/>: vira <item type="id" name="x"/>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fontes+=(-S "$d/res")
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

assets=()
[ -d "$raiz/src/main/assets" ] && assets=(-A "$raiz/src/main/assets")

aapt package -f -m --auto-add-overlay \
  -M "$raiz/src/main/AndroidManifest.xml" -S "$raiz/src/main/res" "${fontes[@]}" "${assets[@]}" \
  -I "$quadro" -J "$gerado" --extra-packages "$(IFS=:; echo "${pacotes[*]}")" -F "$alvo/app.ap_"
# O R.java do app é o de src/main/java, com os números dele.
rm -f "$gerado/com/torrilor/app/R.java"
echo "android_resource_apk=$alvo/app.ap_" > "$alvo/classes/com/android/tools/test_config.properties"
