// Stands in for config-service.example, which serves the provider configuration the app refreshes
// from GET /api/providers/config. By default it is the app's built-in snapshot under a newer
// revision, so it passes ProviderConfiguration.validated; tests can serve any other body.
package com.torririx.stubs

internal class ConfigService : StubService {
    @Volatile var body = DEFAULT

    /**
     * The route is only the method and the path, so any query string is ignored. Any other route
     * or method returns null, which StubServers answers with 404 not_found.
     */
    override fun handle(call: StubCall): StubReply? =
        if (call.route == "GET /api/providers/config") StubReply(200, body) else null

    companion object {
        val DEFAULT = """
            {
              "schemaVersion": 1,
              "revision": "2026-11-22.1",
              "cacheSeconds": 900,
              "providers": {
                "gemini": {
                  "baseUrl": "https://generativelanguage.googleapis.com/v1beta",
                  "models": ["gemini-flash-lite-latest", "gemini-3.5-flash", "gemini-3.5-flash-lite"],
                  "fallbackModels": ["gemini-flash-lite-latest", "gemini-3.5-flash", "gemini-3.5-flash-lite"],
                  "headers": {"x-goog-api-key": "{{key}}"},
                  "keyCheck": {"method": "GET", "path": "/models"},
                  "variants": [
                    {"request": {"method": "POST", "path": "/models/{{model}}:generateContent",
                       "body": {"contents": [{"role": "user", "parts": [{"text": "{{instruction}}\n\n{{text}}"}]}]}},
                     "response": {"selectors": [{"path": ["candidates", 0, "content", "parts", "*"],
                       "field": "text", "exclude": {"thought": true}}]},
                     "match": {"prefixes": ["gemma"]}},
                    {"request": {"method": "POST", "path": "/models/{{model}}:generateContent",
                       "body": {"system_instruction": {"parts": [{"text": "{{instruction}}"}]},
                         "contents": [{"role": "user", "parts": [{"text": "{{text}}"}]}],
                         "generationConfig": {"temperature": 0.3}}},
                     "response": {"selectors": [{"path": ["candidates", 0, "content", "parts", "*"],
                       "field": "text", "exclude": {"thought": true}}]}
                    }
                  ]
                },
                "groq": {
                  "baseUrl": "https://api.groq.com/openai/v1",
                  "models": ["openai/gpt-oss-20b", "openai/gpt-oss-120b"],
                  "fallbackModels": ["openai/gpt-oss-20b", "openai/gpt-oss-120b"],
                  "headers": {"Authorization": "Bearer {{key}}"},
                  "keyCheck": {"method": "GET", "path": "/models"},
                  "variants": [
                    {"request": {"method": "POST", "path": "/chat/completions",
                       "body": {"model": "{{model}}", "temperature": 0.3, "messages": [
                         {"role": "system", "content": "{{instruction}}"},
                         {"role": "user", "content": "{{text}}"}]}},
                     "response": {"selectors": [{"path": ["choices", 0, "message", "content"]}]}}
                  ]
                },
                "grok": {
                  "baseUrl": "https://api.x.ai/v1",
                  "models": ["grok-4.3", "grok-4.7", "grok-4.20-non-reasoning"],
                  "fallbackModels": ["grok-4.3", "grok-4.7", "grok-4.20-non-reasoning"],
                  "headers": {"Authorization": "Bearer {{key}}"},
                  "keyCheck": {"method": "GET", "path": "/models"},
                  "variants": [
                    {"request": {"method": "POST", "path": "/responses",
                       "body": {"model": "{{model}}", "store": false, "input": [
                         {"role": "system", "content": "{{instruction}}"},
                         {"role": "user", "content": "{{text}}"}]}},
                     "response": {"selectors": [{"path": ["output", "*", "content", "*"], "field": "text", "where": {"type": "output_text"}}]}}
                  ]
                },
                "openai": {
                  "baseUrl": "https://api.openai.com/v1",
                  "models": ["gpt-4o-mini", "gpt-4o", "gpt-4.1-mini", "gpt-4.1"],
                  "fallbackModels": ["gpt-4o-mini", "gpt-4o", "gpt-4.1-mini", "gpt-4.1"],
                  "headers": {"Authorization": "Bearer {{key}}"},
                  "keyCheck": {"method": "GET", "path": "/models"},
                  "variants": [
                    {"request": {"method": "POST", "path": "/responses", "body": {
                       "model": "{{model}}", "store": false, "input": [
                         {"role": "system", "content": "{{instruction}}"},
                         {"role": "user", "content": "{{text}}"}]}},
                     "response": {"selectors": [{"path": ["output", "*", "content", "*"], "field": "text", "where": {"type": "output_text"}}]},
                     "match": {"prefixes": ["gpt-5"], "suffixes": ["-pro"]}
                    },
                    {"request": {"method": "POST", "path": "/chat/completions", "body": {
                       "model": "{{model}}", "messages": [
                         {"role": "system", "content": "{{instruction}}"},
                         {"role": "user", "content": "{{text}}"}]}},
                     "response": {"selectors": [{"path": ["choices", 0, "message", "content"]}]},
                     "match": {"prefixes": ["o1", "o3", "o4"]}
                    },
                    {"request": {"method": "POST", "path": "/chat/completions", "body": {
                       "model": "{{model}}", "temperature": 0.3, "messages": [
                         {"role": "system", "content": "{{instruction}}"},
                         {"role": "user", "content": "{{text}}"}]}},
                     "response": {"selectors": [{"path": ["choices", 0, "message", "content"]}]}}
                  ]
                },
                "openai_compatible": {
                  "baseUrl": "",
                  "models": [],
                  "fallbackModels": [],
                  "headers": {"Authorization": "Bearer {{key}}"},
                  "keyCheck": {"method": "GET", "path": "/models"},
                  "variants": [
                    {"request": {"method": "POST", "path": "/chat/completions", "body": {
                       "model": "{{model}}", "messages": [
                         {"role": "system", "content": "{{instruction}}"},
                         {"role": "user", "content": "{{text}}"}]}},
                     "response": {"selectors": [{"path": ["choices", 0, "message", "content"]}]},
                     "match": {"prefixes": ["gpt-5", "o1", "o3", "o4"]}
                    },
                    {"request": {"method": "POST", "path": "/chat/completions", "body": {
                       "model": "{{model}}", "temperature": 0.3, "messages": [
                         {"role": "system", "content": "{{instruction}}"},
                         {"role": "user", "content": "{{text}}"}]}},
                     "response": {"selectors": [{"path": ["choices", 0, "message", "content"]}]}}
                  ]
                }
              },
              "auth": {
                "googleClientId": "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"
              }
            }
        """.trimIndent()
    }
}
