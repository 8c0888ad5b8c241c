package app.challenge;

// The kind of failure HttpPostClient hands to handleError.
public enum ErrorType {
  PROTOCOL_EXCEPTION,
  MALFORMED_URL_EXCEPTION,
  SOCKET_TIMEOUT_EXCEPTION,
  IO_EXCEPTION
}
