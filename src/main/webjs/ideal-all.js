// Page script: walks the page's readable elements and reports them to the reader (WebReaderActivity)
// through cpjs.sendToAndroid. Each message has a 56-character head: character 35 is the type (1 speak,
// 2 command, 0 the element being read), characters 51-55 the sequence of the call that caused it.
var IDEAL_nodes = [], IDEAL_cur = -1, IDEAL_seq = '00000', IDEAL_pending = null;
var IDEAL_PAD = '00000000000000000000000000000000000';
var IDEAL_SKIP = /^(SCRIPT|STYLE|NOSCRIPT|TEMPLATE|IFRAME|svg)$/;
var IDEAL_BLOCK = /^(ADDRESS|ARTICLE|ASIDE|BLOCKQUOTE|BR|DD|DIV|DL|DT|FIELDSET|FIGCAPTION|FIGURE|FOOTER|FORM|HEADER|HR|LABEL|LI|MAIN|NAV|OL|P|PRE|SECTION|TABLE|TD|TH|TR|UL)$/;

function IDEAL_send(type, seq, payload) {
	window.cpjs.sendToAndroid(IDEAL_PAD + type + IDEAL_PAD.substring(0, 15) + seq + payload);
}

function IDEAL_clean(s) {
	return (s || '').replace(/\s+/g, ' ').trim();
}

function IDEAL_kind(el) {
	var t = el.tagName, type = (el.getAttribute('type') || '').toLowerCase();
	if (/^H[1-6]$/.test(t)) return 'Heading';
	if (t === 'A' && el.hasAttribute('href')) return 'Link';
	if (t === 'IMG') return el.alt ? 'Image' : null;
	if (t === 'SELECT') return 'ComboBox';
	if (t === 'TEXTAREA') return 'Edit';
	if (t === 'INPUT') {
		if (type === 'checkbox') return 'CheckBox';
		if (type === 'radio') return 'Radio';
		return /^(submit|button|reset|image|file)$/.test(type) ? 'Button' : 'Edit';
	}
	if (t === 'BUTTON' || el.getAttribute('role') === 'button') return 'Button';
	return null;
}

function IDEAL_hidden(el) {
	if (el.hidden || (el.tagName === 'INPUT' && el.type === 'hidden') || el.getAttribute('aria-hidden') === 'true') return true;
	var st = window.getComputedStyle(el);
	return st.display === 'none' || st.visibility === 'hidden';
}

// Runs of text in one block are read as one element.
function IDEAL_flush(out) {
	if (IDEAL_pending) out.push(IDEAL_pending);
	IDEAL_pending = null;
}

function IDEAL_walk(node, out) {
	for (var c = node.firstChild; c; c = c.nextSibling) {
		if (c.nodeType === 3) {
			if (IDEAL_clean(c.nodeValue)) {
				if (!IDEAL_pending) IDEAL_pending = { node: c, kind: 'Text', texts: [] };
				IDEAL_pending.texts.push(c);
			}
		} else if (c.nodeType === 1 && !IDEAL_SKIP.test(c.tagName) && !IDEAL_hidden(c)) {
			var kind = IDEAL_kind(c), block = IDEAL_BLOCK.test(c.tagName);
			if (kind || block) IDEAL_flush(out);
			if (kind) out.push({ node: c, kind: kind });
			else IDEAL_walk(c, out);
			if (block) IDEAL_flush(out);
		}
	}
}

// Collects the readable elements again, keeping the reading position on the same element where it can.
function IDEAL_collect() {
	var old = IDEAL_nodes[IDEAL_cur], nodes = [];
	IDEAL_pending = null;
	IDEAL_walk(document.body, nodes);
	IDEAL_flush(nodes);
	IDEAL_nodes = nodes;
	if (old) {
		for (var i = 0; i < nodes.length && nodes[i].node !== old.node; i++);
		if (i < nodes.length) IDEAL_cur = i;
	}
	IDEAL_cur = Math.min(IDEAL_cur, nodes.length);
}

function IDEAL_label(el) {
	var s = el.getAttribute('aria-label');
	for (var i = 0; !s && el.labels && i < el.labels.length; i++) s = el.labels[i].textContent;
	return IDEAL_clean(s || el.getAttribute('placeholder') || el.title);
}

function IDEAL_text(n) {
	var el = n.node;
	switch (n.kind) {
	case 'Text':
		return IDEAL_clean(n.texts.map(function (t) { return t.nodeValue; }).join(' '));
	case 'Image':
		return IDEAL_clean(el.alt);
	case 'Edit':
		return IDEAL_clean(IDEAL_label(el) + ' ' + IDEAL_value(el));
	case 'ComboBox':
		var sel = [].filter.call(el.options, function (o) { return o.selected; });
		return IDEAL_clean(IDEAL_label(el) + ' ' + sel.map(function (o) { return o.text; }).join(' '));
	case 'CheckBox':
	case 'Radio':
		return IDEAL_label(el);
	default: // Heading, Link, Button
		var img = el.querySelector('img[alt]');
		return IDEAL_clean(el.textContent) || IDEAL_clean(el.value || (img || el).alt || el.getAttribute('aria-label') || el.title)
			|| (n.kind === 'Link' ? el.href : '');
	}
}

function IDEAL_rect(n) {
	if (n.kind !== 'Text') return n.node.getBoundingClientRect();
	var range = document.createRange();
	range.setStartBefore(n.texts[0]);
	range.setEndAfter(n.texts[n.texts.length - 1]);
	return range.getBoundingClientRect();
}

// The form BrowserWebPageComboSelect parses: multiple flag, then a selected flag with value and a label per option.
function IDEAL_combo(el) {
	return (el.multiple ? '1' : '0') + [].map.call(el.options, function (o) {
		return '_DM_' + (o.selected ? '1' : '0') + o.value + '_DM_' + IDEAL_clean(o.text);
	}).join('');
}

// A password is neither said nor handed on.
function IDEAL_value(el) {
	return el.type === 'password' ? '' : el.value;
}

function IDEAL_report(seq) {
	var n = IDEAL_nodes[IDEAL_cur], el = n.node, r = IDEAL_rect(n);
	if (r.top < 0 || r.bottom > window.innerHeight) window.scrollBy(0, r.top), r = IDEAL_rect(n);
	IDEAL_send(0, seq, 'RECT' + [r.left, r.top, r.right, r.bottom, window.innerWidth, window.innerHeight].map(Math.round).join('_'));
	if (n.kind === 'Link') IDEAL_send(0, seq, 'GETLINK_' + el.href.replace(/%/g, '%25'));
	IDEAL_send(2, seq, 'NTS:' + IDEAL_cur);
	IDEAL_send(2, seq, n.kind === 'Edit' ? 'EditTextInput:' + IDEAL_value(el)
		: n.kind === 'ComboBox' && el.options.length ? 'ComboBoxValue:' + IDEAL_combo(el) : 'NoInput');
	var key = n.kind === 'CheckBox' || n.kind === 'Radio' ? n.kind + (el.checked ? 'On' : 'Off') : n.kind;
	IDEAL_send(0, seq, (n.kind === 'Text' ? '' : 'META' + key + '_') + IDEAL_text(n));
}

function IDEAL_move(seq, step) {
	IDEAL_seq = seq;
	IDEAL_cur = Math.max(-1, Math.min(IDEAL_nodes.length, IDEAL_cur + step));
	if (IDEAL_cur >= 0 && IDEAL_cur < IDEAL_nodes.length) return IDEAL_report(seq);
	IDEAL_send(2, seq, 'NoInput');
	IDEAL_send(0, seq, IDEAL_cur < 0 ? 'METAPageStart_' : 'METAPageEnd_');
}

function IDEAL_INTERFACE_ReadNext(seq) {
	IDEAL_move(seq, 1);
}

function IDEAL_INTERFACE_ReadPrevious(seq) {
	IDEAL_move(seq, -1);
}

function IDEAL_INTERFACE_SetCurrentElem(index) {
	IDEAL_cur = Math.min(index, IDEAL_nodes.length);
}

function IDEAL_INTERFACE_ActOnCurrentElem(seq) {
	var n = IDEAL_nodes[IDEAL_cur];
	IDEAL_seq = seq;
	if (!n) return;
	var el = n.node, r = IDEAL_rect(n);
	switch (n.kind) {
	case 'Edit':
		el.focus();
		break;
	case 'ComboBox':
		break;
	case 'Link':
		// The WebView opens no new windows, so a link with a target is opened here.
		if (el.target) location.href = el.href;
		else el.click();
		break;
	case 'Button':
		el.click();
		break;
	case 'CheckBox':
	case 'Radio':
		el.click();
		IDEAL_report(seq);
		break;
	default: // only a real tap reaches what text and images do on touch
		IDEAL_send(2, seq, 'POS' + (r.left + r.width / 2) + '_' + (r.top + r.height / 2) + '_'
			+ window.innerWidth + '_' + window.innerHeight);
	}
}

// v: the typed text for an edit field; for a drop-down the chosen index, or "0,1,..." one flag per option.
function IDEAL_INTERFACE_SetCurrentElemValue(v) {
	var n = IDEAL_nodes[IDEAL_cur], el = n && n.node;
	if (!n || (n.kind !== 'Edit' && n.kind !== 'ComboBox')) return;
	if (n.kind === 'ComboBox') {
		var flags = String(v).split(',');
		for (var i = 0; i < el.options.length; i++) el.options[i].selected = el.multiple ? flags[i] === '1' : String(i) === String(v);
	} else {
		// The prototype's setter, so pages that track the value themselves see the change.
		Object.getOwnPropertyDescriptor(Object.getPrototypeOf(el), 'value').set.call(el, v);
	}
	el.dispatchEvent(new Event('input', { bubbles: true }));
	el.dispatchEvent(new Event('change', { bubbles: true }));
	IDEAL_report(IDEAL_seq);
}

function GET_ALLNODES() {
	IDEAL_collect();
	// The script may arrive after the page finished loading: then the reader waits for this.
	if (document.readyState === 'complete') IDEAL_send(2, IDEAL_seq, 'LOADFINISHED');
}

function INIT_GLOBAL_ALLNODES() {
	IDEAL_collect();
}

function GET_ALLNODES_ON_LOAD_PAGE_FINISH() {
	IDEAL_collect();
	IDEAL_send(2, IDEAL_seq, 'LOADFINISHED');
}

// Scrolls a screen; reading goes on from the first element on the new screen.
function IDEAL_page(dir) {
	var h = window.innerHeight, y = window.scrollY;
	if (dir > 0 ? y + h >= document.documentElement.scrollHeight - 1 : y <= 0) {
		return IDEAL_send(2, IDEAL_seq, dir > 0 ? 'PageisEnd_' : 'PageisStart_');
	}
	window.scrollBy(0, dir * h);
	IDEAL_collect();
	for (var i = 0; i < IDEAL_nodes.length && IDEAL_rect(IDEAL_nodes[i]).bottom <= 0; i++);
	IDEAL_cur = i - 1;
	IDEAL_send(2, IDEAL_seq, dir > 0 ? 'NextPage_' : 'PrevPage_');
}

function IDEAL_DOM_GET_NEXTPAGE() {
	IDEAL_page(1);
}

function IDEAL_DOM_GET_PREVPAGE() {
	IDEAL_page(-1);
}

function IDEAL_INTERFACE_GET_VIRTUAL() {
	IDEAL_collect();
	IDEAL_send(2, IDEAL_seq, 'VIRTUAL_START');
	IDEAL_nodes.forEach(function (n) { IDEAL_send(2, IDEAL_seq, 'VIRTUAL ' + IDEAL_text(n)); });
	IDEAL_send(2, IDEAL_seq, 'VIRTUAL_END');
}

// When the page itself puts the focus in an edit field other than the current one, the reader opens its
// input screen for it. The field becomes current, so a listener added by a second run of the script is quiet.
document.addEventListener('focusin', function (e) {
	var el = e.target, n = IDEAL_nodes[IDEAL_cur];
	if (IDEAL_kind(el) !== 'Edit' || (n && n.node === el)) return;
	IDEAL_collect();
	for (var i = 0; i < IDEAL_nodes.length; i++) if (IDEAL_nodes[i].node === el) IDEAL_cur = i;
	IDEAL_send(2, IDEAL_seq, 'EditTextInput:' + IDEAL_value(el));
	IDEAL_send(2, IDEAL_seq, 'CHANGE_FOCUSE');
});

IDEAL_send(2, IDEAL_seq, 'LOAD_SCRIPT_SUCCESS' + location.href);
