// Stands in for the help SDK's servers (com.uservoice.uservoicesdk): the knowledge base (POST
// kb_getlist, kb_getdetail, kb_getkeywordlist, KB_QueryLanguageCode, kb_rating with the form body
// QueryParameters builds, answering {"DATA": ...}) over the articles in help-articles.json, and the
// portal (/api/v1/client.json, /api/v1/articles/<id>.json, the ticket POST). What it receives is
// kept: GET /api/v1/tickets.json lists the tickets, GET .../kb_rating the ratings.
// Usage: node stubs/help-server.js   (127.0.0.1:18003; PORT overrides)
const http = require('http');
const path = require('path');
const fs = require('fs');

const store = JSON.parse(fs.readFileSync(path.join(__dirname, 'help-articles.json'), 'utf8'));
const tickets = [];
const ratings = [];
const reads = {};

// The portal's client config: the ticket custom fields (117562 = feedback type).
const CLIENT = {custom_fields: [{id: 117562, name: 'Feedback type', allow_blank: false,
  predefined_values: ['Suggestion', 'Bug report', 'Question']}]};

const same = (a, b) => String(a || '').toLowerCase() === String(b || '').toLowerCase();

function kbList(p) {
  const catalog = p.get('Display') === 'News' ? 'ZenUI-News' : p.get('App_Catalog');
  const query = (p.get('Query') || '').toLowerCase();
  let list = store.articles.filter(a => (!catalog || same(a.FAppCatalog, catalog))
    && same(a.FLanguage, p.get('Language'))
    && (p.get('Status') === 'all' || (a.FStatus || 'published') === 'published')
    && (!query || (a.FName + ' ' + a.FContent).toLowerCase().includes(query)));
  if (p.get('Sort') === 'priority') list = list.slice().sort((x, y) => x.FPriority01 - y.FPriority01);
  const perPage = parseInt(p.get('Per_Page'), 10) || list.length;
  const page = parseInt(p.get('Page'), 10) || 1;
  return list.slice((page - 1) * perPage, page * perPage);
}

function findArticle(id, language) {
  return store.articles.find(a => a.UAsusKbNo === id && (!language || same(a.FLanguage, language)));
}

const kb = {
  kb_getlist: kbList,
  // An article missing in that language answers {}, so the SDK retries in en-US.
  kb_getdetail: p => {
    const a = findArticle(p.get('KB_NO'), p.get('Language'));
    if (a) reads[a.UAsusKbNo] = (reads[a.UAsusKbNo] || 0) + 1;
    return a || {};
  },
  kb_getkeywordlist: p => {
    const c = p.get('App_Catalog');
    return c ? (store.keywords[c] || []) : [].concat(...Object.values(store.keywords));
  },
  KB_QueryLanguageCode: () => ({LanguageCode: [...new Set(store.articles.map(a => a.FLanguage))]}),
  kb_rating: p => {
    if (!findArticle(p.get('KB_NO'))) return 'Failed';
    ratings.push({KB_NO: p.get('KB_NO'), Score: Number(p.get('Score')), Language: p.get('Language')});
    return 'Success';
  },
};

function createTicket(p) {
  const email = p.get('email') || '';
  if (!/^[^@\s]+@[^@\s]+\.[a-zA-Z]{2,}$/.test(email)) return null;
  const ticket = {id: tickets.length + 1, email, name: p.get('name'), message: p.get('ticket[message]'),
    custom_field_values: {}, attachments: []};
  for (const [k, v] of p) {
    let m = /^ticket\[custom_field_values\]\[(.+)\]$/.exec(k);
    if (m) ticket.custom_field_values[m[1]] = v;
    m = /^ticket\[attachments\]\[(\d+)\]\[(name|data|content_type)\]$/.exec(k);
    if (m) {
      const att = ticket.attachments[m[1]] = ticket.attachments[m[1]] || {};
      if (m[2] === 'data') att.size = Buffer.from(v, 'base64').length;
      else att[m[2]] = v;
    }
  }
  tickets.push(ticket);
  return ticket;
}

function send(res, status, body) {
  res.writeHead(status, {'Content-Type': 'application/json; charset=utf-8'});
  res.end(JSON.stringify(body));
}

http.createServer((req, res) => {
  let body = '';
  req.setEncoding('utf8');
  req.on('data', c => { body += c; });
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const name = url.pathname.split('/').pop();
    const params = new URLSearchParams(body);
    let m;
    if (req.method === 'POST' && kb[name]) {
      send(res, 200, {DATA: kb[name](params)});
    } else if (req.method === 'GET' && name === 'kb_rating') {
      send(res, 200, {ratings, reads});
    } else if (req.method === 'GET' && url.pathname === '/api/v1/client.json') {
      send(res, 200, {client: CLIENT});
    } else if (req.method === 'GET' && (m = /^\/api\/v1\/articles\/(\w+)\.json$/.exec(url.pathname))) {
      const a = findArticle(m[1]);
      a ? send(res, 200, {article: a}) : send(res, 404, {errors: 'not found'});
    } else if (url.pathname === '/api/v1/tickets.json') {
      if (req.method === 'GET') return send(res, 200, {tickets});
      const ticket = createTicket(params);
      ticket ? send(res, 200, {ticket}) : send(res, 422, {errors: {email: 'is invalid'}});
    } else {
      send(res, 404, {errors: 'not found'});
    }
  });
}).listen(Number(process.env.PORT) || 18003, '127.0.0.1');
