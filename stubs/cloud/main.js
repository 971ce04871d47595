// Plain stand-in for the push-notification cloud code: it takes the app's params
// (message, teamId, liveGameId, pushType, notificationType, membersArray,
// liveGameTitle, sport) and answers "sent" without sending anything.
Parse.Cloud.define("SendNotification", (request) => "sent");
