/*
 * The interactive video dialog. InteractiveVideo(callback, title, videoUrl, templates, markers)
 * opens it: the video, its markers ({index, time, name}) by time, a choice of the card templates
 * ({label, value}) to add at the video's current time, and per marker edit, remove and move. Each
 * action answers the callback once: {create: uid, time}, {edit: index}, {remove: index},
 * {move: index, time}; closing the dialog answers null. The server then calls
 * InteractiveVideoUpdate(callback, markers) with the new markers and waits for the next action.
 */
(function () {
  var dialog = null;

  // atob gives the UTF-8 bytes of the server's strings as characters.
  function text(bytes) {
    try {
      return decodeURIComponent(escape(bytes));
    } catch (e) {
      return bytes;
    }
  }

  function element(tag, className, content) {
    var node = document.createElement(tag);
    node.className = className;
    if (content !== undefined) {
      node.textContent = content;
    }
    return node;
  }

  function button(label, action) {
    var node = element('button', 'iv-button', label);
    node.type = 'button';
    node.onclick = function () {
      if (dialog && dialog.callback) {
        action();
      }
    };
    return node;
  }

  function formatTime(seconds) {
    // Rounded first, so that 59.96 shows as 1:00.0 and not as 0:60.0.
    seconds = Math.round(seconds * 10) / 10;
    var minutes = Math.floor(seconds / 60);
    var rest = (seconds - minutes * 60).toFixed(1);
    return minutes + ':' + (rest < 10 ? '0' : '') + rest;
  }

  function answer(result) {
    var callback = dialog.callback;
    dialog.callback = null;
    dialog.root.classList.add('iv-waiting');
    callback(result);
  }

  function showMarkers(markers) {
    var list = dialog.markers;
    list.innerHTML = '';
    markers.slice().sort(function (a, b) {
      return a.time - b.time;
    }).forEach(function (marker) {
      var row = element('li', 'iv-marker');
      var jump = element('a', 'iv-marker-time', formatTime(marker.time));
      jump.href = '#';
      jump.onclick = function () {
        dialog.player.setTime(marker.time);
        return false;
      };
      row.appendChild(jump);
      row.appendChild(element('span', 'iv-marker-name', text(marker.name)));
      row.appendChild(button('Edit', function () {
        answer({edit: marker.index});
      }));
      row.appendChild(button('Remove', function () {
        answer({remove: marker.index});
      }));
      var time = element('input', 'iv-move-time');
      time.type = 'number';
      time.min = '0';
      time.step = '0.1';
      time.value = marker.time.toFixed(1);
      row.appendChild(time);
      row.appendChild(button('Move', function () {
        // Only a time of 0 or more is sent: an empty or negative box leaves the marker where it is.
        var seconds = parseFloat(time.value);
        if (seconds >= 0) {
          answer({move: marker.index, time: seconds});
        }
      }));
      list.appendChild(row);
    });
    if (!markers.length) {
      list.appendChild(element('li', 'iv-empty', '-'));
    }
  }

  window.InteractiveVideo = function (callback, title, videoUrl, templates, markers) {
    // A closed dialog has already left the page; each press opens a new one.
    if (dialog && dialog.root.parentNode) {
      dialog.root.parentNode.removeChild(dialog.root);
    }
    var root = element('div', 'iv-dialog');
    var head = element('div', 'iv-head');
    head.appendChild(element('h2', 'iv-title', text(title)));
    var close = element('button', 'iv-close', '\u00d7');
    close.type = 'button';
    close.title = 'Close';
    head.appendChild(close);
    root.appendChild(head);
    var stage = element('div', 'iv-stage');
    root.appendChild(stage);
    var add = element('div', 'iv-add');
    var choice = element('select', 'iv-templates');
    templates.forEach(function (template) {
      var option = element('option', '', text(template.label));
      option.value = text(template.value);
      choice.appendChild(option);
    });
    add.appendChild(choice);
    root.appendChild(add);
    var list = element('ol', 'iv-markers');
    root.appendChild(list);
    document.body.appendChild(root);

    dialog = {root: root, markers: list, callback: callback, closed: false};
    dialog.player = InteractiveVideoPlayers.create(stage, text(videoUrl));
    add.appendChild(button('Add at the current time', function () {
      answer({create: choice.value, time: dialog.player.getTime()});
    }));
    close.onclick = function () {
      dialog.closed = true;
      root.parentNode.removeChild(root);
      if (dialog.callback) {
        answer(null);
      }
    };
    showMarkers(markers);
  };

  window.InteractiveVideoUpdate = function (callback, markers) {
    if (!dialog || dialog.closed) {
      callback(null);
      return;
    }
    dialog.callback = callback;
    dialog.root.classList.remove('iv-waiting');
    showMarkers(markers);
  };
})();
