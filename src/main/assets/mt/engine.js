// The translator page: loads the bergamot engine and a model, then translates batches of
// lines. Talks to the app through YagiMtBridge (onStarted, onResult); the app calls
// yagiMt.start(files) once and yagiMt.translate(id, lines) per batch.
"use strict";

var Module = {};

(function () {
  var service = null;
  var model = null;

  function heapMb() {
    return Module.HEAP8 ? Math.round(Module.HEAP8.length / 1048576) : 0;
  }

  // A tiny module returning a v128: valid only where the engine supports SIMD.
  function simd() {
    var bytes = [0, 97, 115, 109, 1, 0, 0, 0, 1, 5, 1, 96, 0, 1, 123, 3, 2, 1, 0,
      10, 22, 1, 20, 0, 253, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 11];
    try { return WebAssembly.validate(new Uint8Array(bytes)); } catch (e) { return false; }
  }

  // The engine and its glue script; resolves once the runtime is up.
  function loadEngine() {
    return new Promise(function (resolve, reject) {
      var wasm = fetch("bergamot-translator-worker.wasm");
      Module.instantiateWasm = function (info, accept) {
        // The engine's int8 matrix routines are taken from the binary itself.
        var names = {
          int8_prepare_a: "int8PrepareAFallback",
          int8_prepare_b: "int8PrepareBFallback",
          int8_prepare_b_from_transposed: "int8PrepareBFromTransposedFallback",
          int8_prepare_b_from_quantized_transposed: "int8PrepareBFromQuantizedTransposedFallback",
          int8_prepare_bias: "int8PrepareBiasFallback",
          int8_multiply_and_add_bias: "int8MultiplyAndAddBiasFallback",
          int8_select_columns_of_b: "int8SelectColumnsOfBFallback"
        };
        var gemm = {};
        Object.keys(names).forEach(function (k) {
          gemm[k] = function () { return Module.asm[names[k]].apply(null, arguments); };
        });
        info.wasm_gemm = gemm;
        wasm.then(function (r) { return WebAssembly.instantiateStreaming(r, info); })
          .then(function (out) { accept(out.instance); })
          .catch(reject);
        return {};
      };
      Module.onRuntimeInitialized = function () { resolve(); };
      Module.onAbort = function (why) { reject(new Error("engine aborted: " + why)); };
      var s = document.createElement("script");
      s.src = "bergamot-translator-worker.js";
      s.onerror = function () { reject(new Error("engine script didn't load")); };
      document.head.appendChild(s);
    });
  }

  function bytes(url) {
    return fetch(url).then(function (r) {
      if (!r.ok) throw new Error(url + " answered " + r.status);
      return r.arrayBuffer();
    });
  }

  function aligned(buffer, alignment) {
    var view = new Int8Array(buffer);
    var mem = new Module.AlignedMemory(view.byteLength, alignment);
    mem.getByteArrayView().set(view);
    return mem;
  }

  function start(files) {
    var t0 = Date.now();
    var wasmMs = 0;
    loadEngine().then(function () {
      wasmMs = Date.now() - t0;
      return Promise.all([bytes(files.model), files.lex ? bytes(files.lex) : null]
        .concat(files.vocabs.map(bytes)));
    }).then(function (buffers) {
      var vocabs = new Module.AlignedMemoryList();
      buffers.slice(2).forEach(function (b) { vocabs.push_back(aligned(b, 64)); });
      var config = [
        "beam-size: 1", "normalize: 1.0", "word-penalty: 0", "cpu-threads: 0",
        "skip-cost: true", "alignment: soft", "quiet: true", "quiet-translation: true",
        "max-length-break: 128", "mini-batch-words: 1024", "workspace: 128",
        "max-length-factor: 2.0", "gemm-precision: " + files.gemm
      ].join("\n") + "\n";
      model = new Module.TranslationModel(config, aligned(buffers[0], 256),
        buffers[1] ? aligned(buffers[1], 64) : null, vocabs, null);
      service = new Module.BlockingService({ cacheSize: 0 });
      YagiMtBridge.onStarted(JSON.stringify({
        ok: true, wasmMs: wasmMs, modelMs: Date.now() - t0 - wasmMs,
        simd: simd(), ua: navigator.userAgent, heapMb: heapMb()
      }));
    }).catch(function (e) {
      YagiMtBridge.onStarted(JSON.stringify({ ok: false, error: String(e && e.message || e) }));
    });
  }

  function translate(id, lines) {
    var t0 = Date.now();
    try {
      var input = new Module.VectorString();
      var options = new Module.VectorResponseOptions();
      lines.forEach(function (l) {
        input.push_back(l);
        options.push_back({ qualityScores: false, alignment: false, html: false });
      });
      var responses = service.translate(model, input, options);
      var out = lines.map(function (_, i) { return responses.get(i).getTranslatedText(); });
      input.delete();
      options.delete();
      responses.delete();
      YagiMtBridge.onResult(id, JSON.stringify({ out: out, ms: Date.now() - t0, heapMb: heapMb() }));
    } catch (e) {
      YagiMtBridge.onResult(id, JSON.stringify({ error: String(e && e.message || e) }));
    }
  }

  window.yagiMt = { start: start, translate: translate };
})();
