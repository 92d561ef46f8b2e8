package app.events

/** Something that makes transports for sending events; its kinds are known to the senders. */
interface TransportProvider
