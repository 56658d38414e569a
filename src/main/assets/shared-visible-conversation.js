(function (options) {
  if (window.top !== window || location.href !== options.expectedUrl || document.visibilityState !== 'visible'
      || !document.hasFocus() || !document.body || document.body.dataset.account !== options.account) return false;
  var query = new URLSearchParams(location.search);
  return query.get('p') === 'messages'
    && query.get(options.threadType === 'group' ? 'group' : 'with') === options.threadId;
})
