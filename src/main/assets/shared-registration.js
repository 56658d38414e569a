(function (options) {
  var state = {result: null, dirty: false};
  window[options.key] = state;
  fetch('/native.php', {
    method: 'POST', credentials: 'same-origin', cache: 'no-store', redirect: 'error',
    headers: {'Content-Type': 'application/json'},
    body: JSON.stringify({op: 'push-register', installation: options.installation, generation: options.generation,
      token: options.token, probe: !!options.probe, boundAccount: options.boundAccount || 0})
  }).then(function (reply) { return reply.json(); })
    .then(function (json) {
      state.result = json && json.ok && json.push ? json.push : {phase: 'error', reason: 'registration_response_error'};
    }, function () { state.result = {phase: 'error', reason: 'registration_network_error'}; });
  return true;
})
