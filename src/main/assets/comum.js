// O que as telas locais têm em comum: ler um campo e mostrar, como texto, a resposta da ponte.
function campo(id) { return document.getElementById(id).value; }
function marcado(id) { return document.getElementById(id).checked; }
function mostrar(promessa, onde) {
  return Promise.resolve(promessa).then(function (r) {
    document.getElementById(onde || "resposta").textContent = JSON.stringify(r, null, 2);
    return r;
  });
}
