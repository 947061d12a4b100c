// Stand-in for the app's score server, which can't be had here: socket.io 2 (the protocol of the
// Java client io.socket:socket.io-client 1.0.2) on 127.0.0.1 only.
// Usage: node server.js PORT FILES_DIR
//   /socket/scoreboard  chat rooms by schedule_id (a socket's token stands for its user id)
//   /socket/app_score   live scores by game_category
//   POST /push {nsp, room, event, data}  the feed: emits data as event to that room
//   GET /files/<name>   a file of FILES_DIR (the APK update downloads from it)
const http = require('http');
const fs = require('fs');
const path = require('path');

const [port, filesDir] = process.argv.slice(2);
const rooms = {};
const chatRoom = id => rooms[id] || (rooms[id] = {log: [], latest: {}, banned: {}});

const server = http.createServer((req, res) => {
  if (req.method === 'POST' && req.url === '/push') {
    let body = '';
    req.on('data', chunk => body += chunk);
    req.on('end', () => {
      let push;
      try {
        push = JSON.parse(body);
      } catch (e) {
        res.writeHead(400);
        return res.end(e.message);
      }
      const room = String(push.room);
      if (push.nsp === '/socket/scoreboard' && ['schedule', 'match', 'scoreboard'].includes(push.event)) {
        chatRoom(room).latest[push.event] = push.data;
      }
      io.of(push.nsp).to(room).emit(push.event, push.data);
      res.end('ok');
    });
  } else if (req.method === 'GET' && req.url.startsWith('/files/')) {
    const file = path.join(filesDir, path.basename(decodeURIComponent(req.url.slice(7))));
    fs.stat(file, (err, stat) => {
      if (err || !stat.isFile()) {
        res.writeHead(404);
        return res.end('not found');
      }
      res.writeHead(200, {'Content-Length': stat.size, 'Content-Type': 'application/vnd.android.package-archive'});
      fs.createReadStream(file).pipe(res);
    });
  } else {
    res.writeHead(404);
    res.end('not found');
  }
});
const io = require('socket.io')(server);

const chat = io.of('/socket/scoreboard');
chat.on('connection', socket => {
  const {token, schedule_id: id} = socket.handshake.query;
  const room = chatRoom(id);
  socket.join(id);
  socket.emit('log', room.log);
  for (const event of ['schedule', 'match']) {
    if (room.latest[event]) socket.emit(event, room.latest[event]);
  }
  socket.on('send_message', data => {
    if (!data || !data.message) return socket.emit('err', 'empty message');
    if ((room.banned[token] || 0) > Date.now()) return socket.emit('err', 'you are banned');
    const message = {token, message: data.message, time: Date.now()};
    room.log.push(message);
    chat.to(id).emit('message', message);
  });
  socket.on('send_gift', data => chat.to(id).emit('gift', {token, name: data.name, count: data.count}));
  socket.on('forbidden_user', data => {
    room.banned[data.user_id] = Date.now() + data.minutes * 60000;
    for (const other of Object.values(chat.connected)) {
      if (other.rooms[id] && other.handshake.query.token === data.user_id) {
        other.emit('forbidden', 'forbidden', {user_id: data.user_id, minutes: data.minutes, text: data.text});
      }
    }
  });
  socket.on('scoreboard', () => {
    if (room.latest.scoreboard) socket.emit('scoreboard', room.latest.scoreboard);
  });
});

io.of('/socket/app_score').on('connection', socket => socket.join(socket.handshake.query.game_category));

server.listen(Number(port), '127.0.0.1', () => console.log(`score server on 127.0.0.1:${port}`));
