// The page script under jsdom: the messages the reader gets while walking and acting on a page.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const script = fs.readFileSync(path.join(__dirname, '../../main/webjs/ideal-all.js'), 'utf8');
const HTML = `<body><h1>Welcome</h1><p>Some <b>bold</b> news</p><a href="#more">More news</a>
  <input id="q" placeholder="Search" value="dogs">
  <select id="c" aria-label="Colour"><option value="r">Red</option><option value="b" selected>Blue</option></select>
  <div style="display:none">Hidden</div></body>`;

function load() {
  const dom = new JSDOM(HTML, { runScripts: 'outside-only', url: 'http://example.com/a%20b' });
  const w = dom.window, sent = [];
  w.cpjs = { sendToAndroid: (m) => sent.push(m) };
  // jsdom lays nothing out: a range's box is empty like every element's.
  w.Range.prototype.getBoundingClientRect = () => w.document.body.getBoundingClientRect();
  w.eval(script);
  const loaded = sent.map((m) => m.substring(56));
  // Calls a page function and gives back what it sent: [type digit, sequence, payload] each.
  const call = (js) => {
    sent.length = 0;
    w.eval(js);
    sent.forEach((m) => assert.strictEqual(m.length >= 56, true));
    return sent.map((m) => [m[35], m.substring(51, 56), m.substring(56)]);
  };
  return { w, call, loaded, doc: w.document };
}

test('loads, walks forward and back through the readable elements', () => {
  const { call, loaded } = load();
  assert.deepStrictEqual(loaded, ['LOAD_SCRIPT_SUCCESShttp://example.com/a%20b']);
  assert.deepStrictEqual(call('GET_ALLNODES_ON_LOAD_PAGE_FINISH()'), [['2', '00000', 'LOADFINISHED']]);
  assert.deepStrictEqual(call("IDEAL_INTERFACE_ReadNext('00001')"), [
    ['0', '00001', 'RECT0_0_0_0_1024_768'],
    ['2', '00001', 'NTS:0'],
    ['2', '00001', 'NoInput'],
    ['0', '00001', 'METAHeading_Welcome'],
  ]);
  assert.deepStrictEqual(call("IDEAL_INTERFACE_ReadNext('00002')").pop(), ['0', '00002', 'Some bold news']);
  assert.deepStrictEqual(call("IDEAL_INTERFACE_ReadNext('00003')").slice(1), [
    ['0', '00003', 'GETLINK_http://example.com/a%2520b#more'],
    ['2', '00003', 'NTS:2'],
    ['2', '00003', 'NoInput'],
    ['0', '00003', 'METALink_More news'],
  ]);
  assert.deepStrictEqual(call("IDEAL_INTERFACE_ReadNext('00004')").slice(2), [
    ['2', '00004', 'EditTextInput:dogs'],
    ['0', '00004', 'METAEdit_Search dogs'],
  ]);
  assert.deepStrictEqual(call("IDEAL_INTERFACE_ReadNext('00005')").slice(2), [
    ['2', '00005', 'ComboBoxValue:0_DM_0r_DM_Red_DM_1b_DM_Blue'],
    ['0', '00005', 'METAComboBox_Colour Blue'],
  ]);
  assert.deepStrictEqual(call("IDEAL_INTERFACE_ReadNext('00006')"),
    [['2', '00006', 'NoInput'], ['0', '00006', 'METAPageEnd_']]);
  assert.deepStrictEqual(call("IDEAL_INTERFACE_ReadNext('00007')").pop(), ['0', '00007', 'METAPageEnd_']);
  assert.deepStrictEqual(call("IDEAL_INTERFACE_ReadPrevious('00008')").pop(), ['0', '00008', 'METAComboBox_Colour Blue']);
  // The position stays on the same element when the page is collected again.
  call('INIT_GLOBAL_ALLNODES()');
  assert.deepStrictEqual(call("IDEAL_INTERFACE_ReadPrevious('00009')").pop(), ['0', '00009', 'METAEdit_Search dogs']);
  call("IDEAL_INTERFACE_SetCurrentElem(0)");
  assert.deepStrictEqual(call("IDEAL_INTERFACE_ReadPrevious('00010')").pop(), ['0', '00010', 'METAPageStart_']);
});

test('acts on the link, fills the field and picks in the drop-down', async () => {
  const { w, call, doc } = load();
  call('GET_ALLNODES()');
  call("IDEAL_INTERFACE_SetCurrentElem(2)");
  call("IDEAL_INTERFACE_ActOnCurrentElem('00001')");
  await new Promise((r) => setTimeout(r, 10));
  assert.strictEqual(w.location.hash, '#more');

  const q = doc.getElementById('q'), events = [];
  q.addEventListener('input', () => events.push('input'));
  q.addEventListener('change', () => events.push('change'));
  call("IDEAL_INTERFACE_ReadNext('00002')");
  assert.deepStrictEqual(call("IDEAL_INTERFACE_ActOnCurrentElem('00002')"), []);
  assert.strictEqual(doc.activeElement, q);
  assert.deepStrictEqual(call("IDEAL_INTERFACE_SetCurrentElemValue('cats')").slice(2),
    [['2', '00002', 'EditTextInput:cats'], ['0', '00002', 'METAEdit_Search cats']]);
  assert.strictEqual(q.value, 'cats');
  assert.deepStrictEqual(events, ['input', 'change']);
  q.type = 'password';
  assert.deepStrictEqual(call("IDEAL_INTERFACE_SetCurrentElemValue('secret')").slice(2),
    [['2', '00002', 'EditTextInput:'], ['0', '00002', 'METAEdit_Search']]);

  const c = doc.getElementById('c');
  call("IDEAL_INTERFACE_ReadNext('00003')");
  call("IDEAL_INTERFACE_SetCurrentElemValue('0')");
  assert.strictEqual(c.value, 'r');
  c.multiple = true;
  assert.deepStrictEqual(call("IDEAL_INTERFACE_SetCurrentElemValue('1,1')")[2],
    ['2', '00003', 'ComboBoxValue:1_DM_1r_DM_Red_DM_1b_DM_Blue']);
  c.length = 0; // a drop-down with nothing in it offers nothing to choose
  assert.deepStrictEqual(call("IDEAL_INTERFACE_SetCurrentElemValue('')")[2], ['2', '00003', 'NoInput']);
});

test('a focus the page itself puts in a field opens the input; other text is tapped', () => {
  const { call } = load();
  call(script); // the loader may run the script again: the focus is still reported once
  call('GET_ALLNODES()');
  assert.deepStrictEqual(call("document.getElementById('q').focus()"),
    [['2', '00000', 'EditTextInput:dogs'], ['2', '00000', 'CHANGE_FOCUSE']]);
  assert.deepStrictEqual(call("IDEAL_INTERFACE_ReadNext('00004')").pop(), ['0', '00004', 'METAComboBox_Colour Blue']);
  call("IDEAL_INTERFACE_SetCurrentElem(1)");
  assert.deepStrictEqual(call("IDEAL_INTERFACE_ActOnCurrentElem('00005')"), [['2', '00005', 'POS0_0_1024_768']]);
  const lines = call('IDEAL_INTERFACE_GET_VIRTUAL()').map((m) => m[2]);
  assert.deepStrictEqual(lines, ['VIRTUAL_START', 'VIRTUAL Welcome', 'VIRTUAL Some bold news', 'VIRTUAL More news',
    'VIRTUAL Search dogs', 'VIRTUAL Colour Blue', 'VIRTUAL_END']);
});
