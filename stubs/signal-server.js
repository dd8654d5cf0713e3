// Stands in for the socket.io signalling server that WebRtcService talks to (R.string.webrtcUrl).
// Rooms are six-digit PINs holding at most two sockets; "message" is relayed to the socket named
// in "to". Listens on 127.0.0.1:18002 (PORT overrides).
var http = require('http');
var server = http.createServer();
// Long-polling only: the client's websocket transport (okhttp-ws 2.4.0) does not run against
// the okhttp 2.7.5 that the rest of the app needs, so no upgrade is offered.
var io = require('socket.io')(server, {transports: ['polling']});

function members(room) {
    var r = io.sockets.adapter.rooms[room];
    return r ? Object.keys(r.sockets) : [];
}

function newRoom() {
    var room;
    do {
        room = String(100000 + Math.floor(Math.random() * 900000));
    } while (members(room).length > 0);
    return room;
}

io.on('connection', function (socket) {
    // "" asks for a new room; a PIN nobody holds is answered "created" too, which a joiner
    // takes as a wrong PIN.
    socket.on('create or join', function (room) {
        room = room ? String(room) : newRoom();
        var inRoom = members(room);
        if (inRoom.length === 0) {
            socket.join(room);
            socket.emit('created', {id: socket.id, room: room});
        } else if (inRoom.length === 1) {
            io.to(inRoom[0]).emit('join', {id: socket.id, room: room});
            socket.join(room);
            socket.emit('joined', {id: inRoom[0], room: room});
        } else {
            socket.emit('full', room);
        }
    });

    socket.on('message', function (message) {
        var to = message && io.sockets.connected[message.to];
        if (to) {
            to.emit('message', {from: socket.id, type: message.type, payload: message.payload});
        }
    });
});

server.listen(process.env.PORT || 18002, '127.0.0.1', function () {
    console.log('signal-server listening on 127.0.0.1:' + server.address().port);
});
