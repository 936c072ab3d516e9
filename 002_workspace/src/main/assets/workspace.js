/* Helpers of the server's plain pages (the JavaScript clients are not part of this project). */

/* Calls a JSON-RPC 2.0 method by POST; sends the session's CSRF token (cookie TOKEN_WORKSPACE) as X-Token.
   done(error, result) gets the "error" object of the reply or its "result". */
function rpc(url, method, params, done) {
  var token = document.cookie.match(/(?:^|;\s*)TOKEN_WORKSPACE=([^;]*)/);
  var xhr = new XMLHttpRequest();
  xhr.open('POST', url);
  xhr.setRequestHeader('Content-Type', 'application/json; charset=UTF-8');
  if (token) {
    xhr.setRequestHeader('X-Token', decodeURIComponent(token[1]));
  }
  xhr.onload = function () {
    var reply;
    try {
      reply = JSON.parse(xhr.responseText);
    } catch (e) {
      reply = {error: {message: 'HTTP ' + xhr.status}};
    }
    done(reply.error || null, reply.result);
  };
  xhr.onerror = function () {
    done({message: 'No connection to the server'});
  };
  xhr.send(JSON.stringify({jsonrpc: '2.0', id: 1, method: method, params: params || {}}));
}

/* The message of an error reply, with its positional parameters put in place of %1, %2... */
function errorText(error) {
  var args = (error.messageParameters || {}).positionalParameters || [];
  return (error.message || JSON.stringify(error)).replace(/%(\d+)/g, function (all, n) {
    return n <= args.length ? args[n - 1] : all;
  });
}

/* Loads an item with two levels of children through the client API (apiUrl) and writes it into element el. */
function showItem(el, apiUrl, id) {
  rpc(apiUrl, 'Items.get', {id: id, includeChildren: 2}, function (error, result) {
    el.textContent = '';
    if (error) {
      el.textContent = errorText(error);
    } else {
      el.appendChild(itemNode(result.item, 'h1'));
    }
  });
}

function itemNode(item, heading) {
  var node = document.createElement('div');
  var title = document.createElement(heading);
  title.textContent = item.name ? item.name + ' (' + item.type + ')' : item.type;
  node.appendChild(title);
  if (item.value) {
    var value = document.createElement('pre');
    value.textContent = JSON.stringify(item.value, null, 2);
    node.appendChild(value);
  }
  (item.children || []).forEach(function (child) {
    node.appendChild(itemNode(child, 'h2'));
  });
  return node;
}
