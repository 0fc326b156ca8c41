-- The example app: signs up, signs in, reads the user, tries a wrong password and signs out.
local firebaseAuth = require "plugin.firebaseAuth"

firebaseAuth.init()
print("network available:", firebaseAuth.isNetworkAvailable())

local function report(step)
	return function(event)
		print(step .. ":", event.isError and ("error: " .. tostring(event.error)) or "ok")
	end
end

firebaseAuth.createAccount("ann@example.com", "secret1", function(event)
	report("createAccount")(event)
	firebaseAuth.signOut(report("signOut"))
	firebaseAuth.signIn("ann@example.com", "wrong-password", report("signIn with a wrong password"))
	firebaseAuth.signIn("ann@example.com", "secret1", function(event)
		report("signIn")(event)
		print("signed in:", firebaseAuth.isSignedIn())
		print("uid:", firebaseAuth.getUID())
		print("email:", firebaseAuth.getEmail())
		print("email verified:", firebaseAuth.isEmailVerified())
		print("anonymous:", firebaseAuth.isAnonymous())
		firebaseAuth.signOut(report("signOut"))
		print("signed in:", firebaseAuth.isSignedIn())
	end)
end)
