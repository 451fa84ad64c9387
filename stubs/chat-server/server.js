// Stand-in for the app's chat server, which can't be had here: a socket.io 2.x server that pairs
// waiting users and relays chat events between partners. Port: first argument, else the PORT
// environment variable, else 3000.
const port = Number(process.argv[2] || process.env.PORT || 3000);
const io = require('socket.io')(port);

const waiting = [];
const partners = new Map();

// Takes a socket off the queue and ends its pair, telling the partner.
function leave(socket) {
  const i = waiting.indexOf(socket);
  if (i >= 0) waiting.splice(i, 1);
  const partner = partners.get(socket.id);
  if (partner) {
    partners.delete(socket.id);
    partners.delete(partner.id);
    partner.emit('disconnected');
  }
}

io.on('connection', (socket) => {
  const toPartner = (event, handler) => socket.on(event, (data) => {
    const partner = partners.get(socket.id);
    if (partner) handler(partner, data || {});
  });

  socket.on('startChat', () => {
    if (waiting.includes(socket) || partners.has(socket.id)) return;
    const other = waiting.shift();
    if (!other) {
      waiting.push(socket);
      return;
    }
    partners.set(socket.id, other);
    partners.set(other.id, socket);
    socket.emit('oppositeuserId', other.id);
    other.emit('oppositeuserId', socket.id);
    socket.emit('connected');
    other.emit('connected');
  });
  toPartner('send', (partner, data) =>
    partner.emit('receive', { message: data.message, messageid: data.messageid }));
  toPartner('received', (partner, data) => partner.emit('delivered', { messageid: data.messageid }));
  toPartner('typing', (partner) => partner.emit('typing'));
  socket.on('stopChat', () => leave(socket));
  socket.on('disconnect', () => leave(socket));
});

console.log(`chat server listening on ${port}`);
