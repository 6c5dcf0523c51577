/*
 * Voice client of AdenovaVoice. Audio goes peer to peer over WebRTC; Godot relays the signalling
 * between players. Each message from Godot arrives as window.adenovaVoiceDispatch(object), and each
 * message for Godot goes out through AdenovaVoiceBridge.post(JSON text).
 */
'use strict';

/** Each peer's connection, as a promise of {connection, audio}, or of null without a microphone. */
const peers = new Map();
let microphone = null;

function post(message) {
	AdenovaVoiceBridge.post(JSON.stringify(message));
}

function getMicrophone() {
	// Asked once for all peers; a refusal is forgotten so that a later call can ask again.
	if (!microphone) {
		microphone = Promise.resolve().then(() => navigator.mediaDevices.getUserMedia({ audio: true }));
		microphone.catch(() => { microphone = null; });
	}
	return microphone;
}

/** Opens P's connection with the microphone's track and posts an offer, or an answer to sdp. */
function connect(message, answering) {
	const peer = message.peer;
	hangup(peer);
	const opened = getMicrophone().then(async (stream) => {
		const connection = new RTCPeerConnection(message.iceServers ? { iceServers: message.iceServers } : {});
		const audio = document.body.appendChild(document.createElement('audio'));
		audio.autoplay = true;
		connection.ontrack = (event) => { audio.srcObject = event.streams[0]; };
		connection.onicecandidate = (event) => {
			if (event.candidate) post({ type: 'candidate', peer, candidate: event.candidate.toJSON() });
		};
		connection.onconnectionstatechange = () => {
			post({ type: 'peer', peer, state: connection.connectionState });
		};
		stream.getTracks().forEach((track) => connection.addTrack(track, stream));
		if (answering) await connection.setRemoteDescription({ type: 'offer', sdp: message.sdp });
		return { connection, audio };
	}, () => {
		post({ type: 'error', reason: 'microphone-unavailable' });
		return null;
	});
	peers.set(peer, opened);
	opened.then(async (entry) => {
		if (!entry) return;
		const description = answering
			? await entry.connection.createAnswer() : await entry.connection.createOffer();
		await entry.connection.setLocalDescription(description);
		post({ type: answering ? 'answer' : 'offer', peer, sdp: description.sdp });
	}).catch(() => { });
}

function hangup(peer) {
	const opened = peers.get(peer);
	peers.delete(peer);
	if (opened) {
		opened.then((entry) => {
			if (!entry) return;
			entry.connection.close();
			entry.audio.remove();
		});
	}
}

/** Runs task on P's connection once it is open; a message for an unknown peer is dropped. */
function withPeer(peer, task) {
	const opened = peers.get(peer);
	if (opened) opened.then((entry) => entry && task(entry.connection)).catch(() => { });
}

window.adenovaVoiceDispatch = (message) => {
	switch (message.type) {
	case 'call': connect(message, false); break;
	case 'offer': connect(message, true); break;
	case 'answer':
		withPeer(message.peer, (connection) => connection.setRemoteDescription({ type: 'answer', sdp: message.sdp }));
		break;
	case 'candidate':
		withPeer(message.peer, (connection) => connection.addIceCandidate(message.candidate));
		break;
	case 'hangup': hangup(message.peer); break;
	}
};

post({ type: 'ready' });
