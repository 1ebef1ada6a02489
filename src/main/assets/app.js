// The app's screens. Native code calls tapestry.* and telocasta.*; the page calls back through `native`.
(function () {
  var screen = function () { return document.getElementById('screen'); };
  var state = { user: null, encoded: null, screen: null };

  function el(tag, attrs, children) {
    var node = document.createElement(tag);
    for (var key in attrs || {}) {
      if (key === 'text') node.textContent = attrs[key];
      else if (key.indexOf('on') === 0) node[key] = attrs[key];
      else node.setAttribute(key, attrs[key]);
    }
    (children || []).forEach(function (child) { if (child) node.appendChild(child); });
    return node;
  }

  function show(name, nodes) {
    state.screen = name;
    var root = screen();
    root.innerHTML = '';
    nodes.forEach(function (node) { if (node) root.appendChild(node); });
  }

  function encode(json) {
    return 'base64-' + btoa(encodeURIComponent(JSON.stringify(json)));
  }

  function form(params) {
    return Object.keys(params).map(function (key) {
      return encodeURIComponent(key) + '=' + encodeURIComponent(params[key] == null ? '' : params[key]);
    }).join('&');
  }

  // One server call: the method and the login in the query, the other fields as a form body.
  function call(method, params, done, fail, url) {
    var query = { method: method };
    if (state.user) {
      query.user_id = state.user.user_id;
      query.user_login_key = state.user.user_login_key;
      query.school_id = state.user.school_id;
    }
    var xhr = new XMLHttpRequest();
    xhr.open('POST', (url || state.user._currentSchool.apiUrl) + '?' + form(query));
    xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    xhr.onload = function () {
      var reply;
      try { reply = JSON.parse(xhr.responseText); } catch (e) { reply = { error: 'Bad reply from the server' }; }
      if (reply.status === 'ok') done(reply); else (fail || showError)(reply.error || 'The server refused');
    };
    xhr.onerror = function () { (fail || showError)('Could not reach the server'); };
    xhr.send(form(params || {}));
  }

  function showError(message) {
    var old = document.getElementById('error');
    if (old) old.parentNode.removeChild(old);
    screen().insertBefore(el('p', { id: 'error', 'class': 'error', text: message }), screen().firstChild);
  }

  function value(id) { return document.getElementById(id).value; }

  function checkboxes(items, chosen, label, onchange) {
    return items.map(function (item) {
      var box = el('input', { type: 'checkbox', value: item.id, onchange: onchange });
      box.checked = chosen.indexOf(item.id) >= 0;
      return el('label', {}, [box, document.createTextNode(' ' + item[label])]);
    });
  }

  function checked(name) {
    var boxes = document.querySelectorAll('#' + name + ' input:checked');
    return Array.prototype.map.call(boxes, function (box) { return Number(box.value); });
  }

  var tapestry = window.tapestry = {};
  var telocasta = window.telocasta = {};

  tapestry.api = {
    setCurrentUser: function (encoded) {
      state.encoded = encoded;
      state.user = JSON.parse(decodeURIComponent(atob(encoded.substring('base64-'.length))));
    },
    call: call
  };

  tapestry.login = {
    init: function (options) {
      if (options && options.action === 'logout') { state.user = null; state.encoded = null; }
      var loggedIn = function (reply) { native.loggedIn(encode(reply.user)); };
      if (state.user) {
        show('unlock', [
          el('h2', { text: 'Unlock' }),
          el('p', { text: 'Enter the PIN of ' + (state.user.name || 'user ' + state.user.user_id) }),
          el('input', { id: 'pin', type: 'password' }),
          el('button', { id: 'unlock', text: 'Unlock', onclick: function () {
            call('pin_login', { user_id: state.user.user_id, pin: value('pin') }, loggedIn);
          } }),
          el('button', { id: 'switch', text: 'Switch user', onclick: function () {
            native.logOut();
            tapestry.login.init({ 'action': 'logout' });
          } }),
          el('p', { id: 'version', 'class': 'muted' })
        ]);
      } else {
        show('login', [
          el('h2', { text: 'Log in' }),
          el('input', { id: 'server', type: 'text', placeholder: 'Server address',
            value: localStorage.getItem('server') || 'http://127.0.0.1:8080/api' }),
          el('input', { id: 'email', type: 'email', placeholder: 'Email' }),
          el('input', { id: 'password', type: 'password', placeholder: 'Password' }),
          el('button', { id: 'login', text: 'Log in', onclick: function () {
            localStorage.setItem('server', value('server'));
            call('login', { email: value('email'), password: value('password') }, loggedIn, null, value('server'));
          } }),
          el('p', { id: 'version', 'class': 'muted' })
        ]);
      }
      native.requestVersionLabel();
    },
    setVersionLabel: function (label) {
      var version = document.getElementById('version');
      if (version) version.textContent = label;
    }
  };

  var list = { params: {}, pages: [] };
  tapestry.obsList = {
    init: function (params) {
      list.params = params || {};
      call('list_pages', { search: list.params.searchString || '' }, function (reply) {
        list.pages = reply.pages;
        show('obsList', [el('h2', { text: 'Observations' })].concat(reply.pages.map(function (page) {
          return el('div', { 'class': 'item', onclick: function () { native.viewPage(page.page_id); } }, [
            el('div', { text: page.title }),
            el('div', { 'class': 'muted', text: page.author + ' · ' + page.status })
          ]);
        }), reply.pages.length ? [] : [el('p', { 'class': 'muted', text: 'No observations yet.' })]));
        native.finishedLoadingObsList();
      }, function (message) { showError(message); native.finishedLoadingObsList(); });
    },
    pullToRefresh: function () { tapestry.obsList.init(list.params); }
  };

  var obs = { pageId: 0, ids: [] };
  function loadPage(pageId) {
    call('list_pages', {}, function (listed) {
      obs.ids = listed.pages.map(function (page) { return page.page_id; });
      call('get_page', { page_id: pageId }, function (reply) {
        var page = reply.page, at = obs.ids.indexOf(page.page_id);
        obs.pageId = page.page_id;
        native.viewPage(page.page_id);
        native.setPrevNextButtonsEnabled(JSON.stringify({ next: at >= 0 && at < obs.ids.length - 1, previous: at > 0 }));
        var items = page.media.map(function (m) { return { url: m.url, image: m.thumbnail, type: m.type }; });
        show('obs', [
          el('h2', { text: page.title }),
          el('p', { 'class': 'muted', text: page.author + ' · ' + page.status }),
          el('p', { text: page.text }),
          el('p', { text: 'Children: ' + page.children.map(function (c) { return c.name; }).join(', ') }),
          el('ul', {}, page.statements.map(function (s) { return el('li', { text: s.text }); })),
          el('div', {}, items.map(function (item, index) {
            return el('img', { 'class': 'thumb', src: item.image, onclick: function () {
              native.showGallery(JSON.stringify({ items: items, selectedIndex: index }));
            } });
          })),
          el('button', { id: 'edit', text: 'Edit', onclick: function () { native.editPage(page.page_id); } }),
          el('button', { id: 'delete', 'class': 'danger', text: 'Delete', onclick: function () {
            telocasta.pendingConfirm = function () {
              call('delete_page', { page_id: page.page_id }, function () { native.deletedPage(); });
            };
            native.showAlert('Delete observation', 'Delete "' + page.title + '"?', 'Delete', 'Cancel');
          } })
        ]);
      });
    });
  }
  tapestry.obs = {
    init: function (params) { loadPage(params.page_id); },
    reload: function (params) { loadPage(params.page_id); }
  };
  telocasta.viewNext = function () { loadPage(obs.ids[obs.ids.indexOf(obs.pageId) + 1]); };
  telocasta.viewPrev = function () { loadPage(obs.ids[obs.ids.indexOf(obs.pageId) - 1]); };

  var draft = { pageId: 0, postKey: '', statements: [], chosen: [] };
  function draftChanged() {
    var children = checked('children');
    native.updateTabBar(JSON.stringify({ childCount: children.length, statementCount: draft.chosen.length }));
    native.enableSubmitButton(children.length > 0 && value('title').trim() !== '');
  }
  function renderChosen() {
    var chosen = document.getElementById('chosen');
    chosen.innerHTML = '';
    draft.statements.filter(function (s) { return draft.chosen.indexOf(s.id) >= 0; }).forEach(function (s) {
      chosen.appendChild(el('li', { text: s.text }));
    });
  }
  tapestry.newObs = {
    init: function (pageId) {
      draft = { pageId: pageId || 0, postKey: 'post-' + Date.now() + '-' + Math.floor(Math.random() * 1e9), statements: [], chosen: [] };
      native.setPageUploadKey(draft.postKey);
      call('get_children', {}, function (kids) {
        call('get_statements', {}, function (statements) {
          draft.statements = statements.statements;
          var fill = function (page) {
            draft.chosen = page ? page.statements.map(function (s) { return s.id; }) : [];
            var chosenKids = page ? page.children.map(function (c) { return c.id; }) : [];
            show('newObs', [
              el('div', { id: 'children', 'class': 'section' }, checkboxes(kids.children, chosenKids, 'name', draftChanged)),
              el('div', { id: 'observations', 'class': 'section' }, [
                el('input', { id: 'title', type: 'text', placeholder: 'Title', oninput: draftChanged }),
                el('textarea', { id: 'text', rows: 8, placeholder: 'What happened?' })
              ]),
              el('div', { id: 'assessments', 'class': 'section' }, [
                el('ul', { id: 'chosen' }),
                el('button', { id: 'choose', text: 'Choose statements', onclick: function () {
                  native.editAssessments(JSON.stringify({ statements: draft.statements, chosen: draft.chosen }));
                } })
              ])
            ]);
            document.getElementById('title').value = page ? page.title : '';
            document.getElementById('text').value = page ? page.text : '';
            renderChosen();
            tapestry.newObs.show(tapestry.newObs.section || 'children');
            draftChanged();
            if (page) {
              var media = { VideoCount: 0, PhotoCount: 0 };
              page.media.forEach(function (m) {
                media['media_' + m.id] = { media_file_location: String(m.id), media_page_id: String(page.page_id),
                  MediaSrc: m.url, MediaThumbSrc: m.thumbnail };
                media[m.type === 'video' ? 'VideoCount' : 'PhotoCount']++;
              });
              native.setMedia(encode(media));
            }
          };
          if (draft.pageId) call('get_page', { page_id: draft.pageId }, function (reply) { fill(reply.page); });
          else fill(null);
        });
      });
    },
    show: function (section) {
      tapestry.newObs.section = section;
      Array.prototype.forEach.call(document.querySelectorAll('.section'), function (node) {
        node.style.display = node.id === section ? 'block' : 'none';
      });
    },
    updateAssessments: function (json) {
      draft.chosen = JSON.parse(json);
      renderChosen();
      draftChanged();
    },
    editAssessments: function (options) {
      var parsed = JSON.parse(options);
      draft.original = parsed.chosen;
      show('assessments', [el('h2', { text: 'Assessments' }),
        el('div', { id: 'statements' }, checkboxes(parsed.statements, parsed.chosen, 'text'))]);
    },
    doneEditAssessments: function () { native.doneEditAssessments(JSON.stringify(checked('statements'))); }
  };

  telocasta.receiveMessage = function (message, mode) {
    if (message !== 'request_submission_data') return;
    native.submissionData(form({ post_key: draft.postKey, page_id: draft.pageId, mode: mode, title: value('title'),
      text: value('text'), children: checked('children').join(','), statements: draft.chosen.join(',') }));
  };

  tapestry.settings = {
    init: function () {
      show('settings', [
        el('h2', { text: 'Settings' }),
        el('p', { 'class': 'muted', text: 'Leave a field empty to keep it.' }),
        el('input', { id: 'pin', type: 'password', placeholder: 'New PIN' }),
        el('input', { id: 'email', type: 'email', placeholder: 'New email' }),
        el('input', { id: 'password', type: 'password', placeholder: 'New password' })
      ]);
    },
    save: function () {
      call('save_settings', { pin: value('pin'), email: value('email'), password: value('password') }, function (reply) {
        if (reply.login_changed) native.settingsChangedLoginDetails();
        else if (reply.pin_changed) native.settingsChangedPin();
        else native.settingsDidNotChangeLoginDetails();
      });
    }
  };

  telocasta.bottomBarLeftButtonPressed = function () {
    if (state.screen === 'settings') native.settingsDidNotChangeLoginDetails();
    else if (state.screen === 'assessments') native.doneEditAssessments(JSON.stringify(draft.original));
  };
  telocasta.bottomBarRightButtonPressed = function () {
    if (state.screen === 'settings') tapestry.settings.save();
    else if (state.screen === 'assessments') tapestry.newObs.doneEditAssessments();
  };
  telocasta.confirmResult = function (ok) {
    var pending = telocasta.pendingConfirm;
    telocasta.pendingConfirm = null;
    if (ok && pending) pending();
  };
})();
