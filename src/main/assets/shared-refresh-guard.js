(function (config) {
  if (window.top !== window || location.href !== config.expectedUrl) return 'page';
  if (document.readyState !== 'complete') return 'busy';
  var calls = window.belraviaCalls;
  var call = calls && (typeof calls.audioSnapshot === 'function' ? calls.audioSnapshot() : calls.audioSnapshot);
  if (call && call.active) return 'call';
  if (!config.navigation) {
    var scroller = document.scrollingElement;
    if (scroller && scroller.scrollTop > 0) return 'page';
    var node = config.point
      ? document.elementFromPoint(config.xFraction * innerWidth, config.yFraction * innerHeight) : null;
    for (; node && node !== document.body; node = node.parentElement) if (node.scrollTop > 0) return 'page';
  }
  var fields = document.querySelectorAll('input,textarea,select');
  for (var i = 0; i < fields.length; i++) {
    var field = fields[i];
    if (field.type === 'hidden' || field.disabled) continue;
    if (field.type === 'file' ? field.files && field.files.length > 0
        : field.type === 'checkbox' || field.type === 'radio' ? field.checked !== field.defaultChecked
        : field.tagName === 'SELECT'
          ? Array.prototype.some.call(field.options, function (o) { return o.selected !== o.defaultSelected; })
          : field.value !== field.defaultValue) return 'dirty';
  }
  var editors = document.querySelectorAll('[contenteditable=""], [contenteditable="true"]');
  for (var j = 0; j < editors.length; j++) if (editors[j].textContent.trim() !== '') return 'dirty';
  return 'ok';
})
