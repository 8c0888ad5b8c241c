package app.challenge;

// How HttpPostClient writes a request: the JSON body string, or the JOSE payload bytes unchanged.
public enum PayloadFormat {
  JSON,
  JOSE
}
