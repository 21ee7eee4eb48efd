(function (rules) {
  if (!/(^|\.)(youtube\.com|youtube-nocookie\.com)$/.test(location.hostname)) return;
  if (window.ocYoutube) return;
  window.ocYoutube = true;

  function prunePath(o, keys) {
    for (var i = 0; i < keys.length - 1; i++) {
      if (!o || typeof o !== 'object') return;
      o = o[keys[i]];
    }
    if (o && typeof o === 'object') delete o[keys[keys.length - 1]];
  }

  function dropItems(o, depth) {
    if (!o || typeof o !== 'object' || depth > 40) return;
    if (Array.isArray(o)) {
      for (var i = o.length - 1; i >= 0; i--) {
        var item = o[i];
        if (item && typeof item === 'object' && !Array.isArray(item)) {
          for (var j = 0; j < rules.drop.length; j++) {
            if (Object.prototype.hasOwnProperty.call(item, rules.drop[j])) { o.splice(i, 1); item = null; break; }
          }
        }
        if (item) dropItems(item, depth + 1);
      }
    } else {
      for (var k in o) if (Object.prototype.hasOwnProperty.call(o, k)) dropItems(o[k], depth + 1);
    }
  }

  function clean(o) {
    try {
      if (o && typeof o === 'object') {
        for (var i = 0; i < rules.prune.length; i++) prunePath(o, rules.prune[i].split('.'));
        if (rules.drop.length) dropItems(o, 0);
      }
    } catch (e) {}
    return o;
  }

  var parse = JSON.parse;
  JSON.parse = function () { return clean(parse.apply(this, arguments)); };
  if (window.Response && Response.prototype.json) {
    var json = Response.prototype.json;
    Response.prototype.json = function () { return json.apply(this, arguments).then(clean); };
  }
  ['ytInitialPlayerResponse', 'ytInitialData'].forEach(function (name) {
    var value;
    try {
      Object.defineProperty(window, name, {
        configurable: true,
        get: function () { return value; },
        set: function (v) { value = clean(v); }
      });
    } catch (e) {}
  });

  if (rules.hide.length) {
    var css = rules.hide.map(function (l) { return l + ',.' + l; }).join(',') + '{display:none!important}';
    var style = document.createElement('style');
    style.textContent = css;
    (document.head || document.documentElement).appendChild(style);
  }

  function sweep() {
    try {
      rules.skip.forEach(function (l) {
        var found = document.getElementsByClassName(l);
        for (var i = 0; i < found.length; i++) found[i].click();
      });
      rules.advideo.forEach(function (l) {
        var players = document.getElementsByClassName(l);
        for (var i = 0; i < players.length; i++) {
          var videos = players[i].getElementsByTagName('video');
          for (var j = 0; j < videos.length; j++) {
            var v = videos[j];
            v.muted = true;
            if (isFinite(v.duration) && v.duration > 0) v.currentTime = v.duration;
          }
        }
      });
    } catch (e) {}
  }
  setInterval(sweep, 500);
})
