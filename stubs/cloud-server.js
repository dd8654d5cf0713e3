// Stand-in for the cloud backend and push service of the app's text transfer, device list and
// notification mirroring (the Azure mobile backend, notification hub and GCM; not available).
// Plain node `http`, 127.0.0.1:18001 (PORT overrides). State lives in memory.
//
// Sign-in: a token names its account ("account:<name>", as the Google sign-in stand-in gives it);
// every call but /push carries it as "Authorization: Bearer <token>".
//   POST   /login                {token}              -> {account}
//   GET    /devices                                   -> [{deviceName, deviceType, deviceUniqueId}]
//   POST   /devices              {deviceUniqueId, deviceName, deviceType, handle}   register / update
//   PUT    /devices/<id>         {deviceName}          rename
//   DELETE /devices/<id>                               delete
//   POST   /messages             {deviceId: <sender's id>, tags, messageType, text, ...}
//          -> {delivered}; tags "all" = every device of the account, "DeviceUniqueId:<id>" = that
//          device, joined by "||". Each target gets the message's fields as a push, with timeStamp
//          (server time, ms), deviceId "DeviceUniqueId:<sender>" and deviceType of the sender's
//          registration (and its deviceName when the message names none).
//   GET    /push/<handle>[?wait=ms]  long poll (up to 20 s) -> [push, ...] for the device
//          registered with that push handle.
// A change of an account's device list pushes {messageType: "99"} to its devices (a registering
// device is not told: it gets the list in the answer).
// A test playing the user's PC uses the same calls (register deviceType "Windows", poll, send).
'use strict';
const http = require('http');

const accounts = new Map();  // account -> Map(deviceUniqueId -> registration)
const queues = new Map();    // handle -> {pushes: [], waiters: []}

function queue(handle) {
  if (!queues.has(handle)) queues.set(handle, {pushes: [], waiters: []});
  return queues.get(handle);
}

function push(handle, message) {
  const q = queue(handle);
  q.pushes.push(message);
  for (const w of q.waiters.splice(0)) w();
}

function devicesOf(account) {
  if (!accounts.has(account)) accounts.set(account, new Map());
  return accounts.get(account);
}

function publicList(devices) {
  return [...devices.values()].map(d => ({deviceName: d.deviceName, deviceType: d.deviceType,
    deviceUniqueId: d.deviceUniqueId}));
}

function listChanged(devices, extra, except) {
  const targets = new Set([...devices.values()].map(d => d.handle));
  if (extra) targets.add(extra);
  targets.delete(except);
  for (const h of targets) if (h) push(h, {messageType: '99'});
}

function accountOf(token) {
  const m = /^account:(.+)$/.exec(token || '');
  return m ? m[1] : null;
}

function send(res, status, body) {
  res.writeHead(status, {'Content-Type': 'application/json'});
  res.end(JSON.stringify(body));
}

function handle(req, res, body) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const parts = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);

  if (req.method === 'GET' && parts[0] === 'push' && parts.length === 2) {
    const q = queue(parts[1]);
    for (const w of q.waiters.splice(0)) w([]);  // a newer poll of the device replaces older ones
    const answer = (pushes) => {
      clearTimeout(timer);
      send(res, 200, pushes || q.pushes.splice(0));
    };
    const timer = setTimeout(() => {
      q.waiters = q.waiters.filter(w => w !== answer);
      answer();
    }, Math.min(Number(url.searchParams.get('wait') || 20000), 20000));
    if (q.pushes.length) return answer();
    q.waiters.push(answer);
    res.on('close', () => { q.waiters = q.waiters.filter(w => w !== answer); clearTimeout(timer); });
    return;
  }

  if (req.method === 'POST' && url.pathname === '/login') {
    const account = accountOf(body.token);
    return account ? send(res, 200, {account}) : send(res, 401, {error: 'bad token'});
  }

  const auth = /^Bearer (.*)$/.exec(req.headers.authorization || '');
  const account = accountOf(auth && auth[1]);
  if (!account) return send(res, 401, {error: 'not signed in'});
  const devices = devicesOf(account);

  if (parts[0] === 'devices' && parts.length === 1) {
    if (req.method === 'GET') return send(res, 200, publicList(devices));
    if (req.method === 'POST') {
      if (!body.deviceUniqueId || !body.deviceType) return send(res, 400, {error: 'missing fields'});
      const old = devices.get(body.deviceUniqueId);
      const reg = {deviceUniqueId: String(body.deviceUniqueId), deviceName: String(body.deviceName || ''),
        deviceType: String(body.deviceType), handle: body.handle ? String(body.handle) : null};
      devices.set(reg.deviceUniqueId, reg);
      if (!old || old.deviceName !== reg.deviceName || old.handle !== reg.handle) listChanged(devices, null, reg.handle);
      return send(res, 200, publicList(devices));
    }
  }
  if (parts[0] === 'devices' && parts.length === 2) {
    const reg = devices.get(parts[1]);
    if (!reg) return send(res, 404, {error: 'no such device'});
    if (req.method === 'PUT') {
      reg.deviceName = String(body.deviceName || '');
      listChanged(devices);
      return send(res, 200, publicList(devices));
    }
    if (req.method === 'DELETE') {
      devices.delete(parts[1]);
      listChanged(devices, reg.handle);
      return send(res, 200, publicList(devices));
    }
  }
  if (req.method === 'POST' && url.pathname === '/messages') {
    const sender = devices.get(String(body.deviceId));
    if (!sender) return send(res, 403, {error: 'sender not registered'});
    const targets = new Set();
    for (const tag of String(body.tags || '').split('||')) {
      if (tag === 'all') for (const d of devices.values()) targets.add(d);
      const m = /^DeviceUniqueId:(.+)$/.exec(tag);
      if (m && devices.has(m[1])) targets.add(devices.get(m[1]));
    }
    const message = {};
    for (const [k, v] of Object.entries(body)) if (v !== null && v !== undefined) message[k] = String(v);
    Object.assign(message, {timeStamp: String(Date.now()), deviceId: 'DeviceUniqueId:' + sender.deviceUniqueId,
      deviceType: sender.deviceType});
    if (!message.deviceName) message.deviceName = sender.deviceName;
    let delivered = 0;
    for (const d of targets) if (d.handle) { push(d.handle, message); delivered++; }
    return send(res, 200, {delivered});
  }
  send(res, 404, {error: 'not found'});
}

http.createServer((req, res) => {
  let data = '';
  req.setEncoding('utf8');
  req.on('data', c => { data += c; });
  req.on('end', () => {
    let body = {};
    try { if (data) body = JSON.parse(data); } catch (e) { return send(res, 400, {error: 'bad json'}); }
    handle(req, res, body);
  });
}).listen(Number(process.env.PORT || 18001), '127.0.0.1', () => console.log('cloud-server on 127.0.0.1:' + (process.env.PORT || 18001)));
