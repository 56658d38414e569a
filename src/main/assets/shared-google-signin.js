(function (options) {
  var button = document.querySelector('[data-belravia-google]');
  var state = {
    busy: false,
    form: {csrf: button ? button.getAttribute('data-csrf') : ''},
    response: null,
    challenge: function () {
      state.response = null;
      fetch('/auth-google-native.php', {
        method: 'POST', credentials: 'same-origin', cache: 'no-store', redirect: 'error',
        headers: {'Content-Type': 'application/x-www-form-urlencoded'},
        body: 'native_action=challenge&csrf=' + encodeURIComponent(state.form.csrf)
      }).then(function (reply) { return reply.json(); })
        .then(function (json) { state.response = json; }, function () { state.response = {ok: false}; });
      return true;
    },
    reset: function () { state.busy = false; state.response = null; }
  };
  window[options.key] = state;
  if (!button) return;
  if (button.belraviaGoogle) button.removeEventListener('click', button.belraviaGoogle);
  button.belraviaGoogle = function (event) {
    event.preventDefault();
    if (state.busy) return;
    state.busy = true;
    window.top.location.href = options.marker;
  };
  button.addEventListener('click', button.belraviaGoogle);
})
